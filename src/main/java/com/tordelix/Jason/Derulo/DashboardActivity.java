/*
 * Abstract base for dashboard screens: on creation it either hides the action bar or finds where
 * the concrete class appears in getActivityClassNames, then loads a banner ad if the subclass asks
 * for one. The options menu adds a share action and passes other items to OptionsMenuHandler
 * before the superclass.
 */
package com.tordelix.Jason.Derulo;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;

public abstract class DashboardActivity extends AndromoRecyclerActivity {

    private ImageView headerImageView;
    int classIndex = -1;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (shouldHideActionBar()) {
            ActionBar ab = getSupportActionBar();
            if (ab != null) {
                ab.hide();
            }
        } else if (classIndex == -1) {
            // classIndex stays -1 when no entry matches or when the action bar is hidden. Entries
            // are relative to getPackageName(), so for package a.b the entry "X" matches class
            // a.b.X.
            String[] activityClassNames = getActivityClassNames();
            classIndex = -1;
            String myClassName = getClass().getName();
            String pn = getPackageName() + ".";
            for (int i = 0; i<activityClassNames.length; i++) {
                if (myClassName.equals(pn + activityClassNames[i])) {
                    classIndex = i;
                    break;
                }
            }
        }

        if (shouldShowAds()) {
            // Runs after super.onCreate so the lookup of R.id.contentAdLayout can find the view.
            AdHelper.loadBannerAd(this,
                    findViewById(R.id.contentAdLayout));
        }

        AdHelper.onActivityCreated();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        if (inflater != null) {
            inflater.inflate(R.menu.dashboard_options_menu, menu);
        }
        // Added in code after the inflated menu, with the same R.id.share id that
        // onOptionsItemSelected checks first.
        final MenuItem share = menu.add(0, R.id.share, 0,
                R.string.options_menu_share);
        if (share != null) {
            share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            share.setIcon(R.drawable.ic_share_black_24dp);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (headerImageView != null) {
            headerImageView.setImageDrawable(null);
            headerImageView.setBackgroundDrawable(null);
            headerImageView = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.share) {
            Intent shareIntent = ShareUtils.createShareIntent(this);
            startActivity(shareIntent);
            return true;
        }
        // Items that OptionsMenuHandler does not handle fall through to the superclass.
        return OptionsMenuHandler.handle(this, item)
                || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Return true to hide the ActionBar.
     *
     * @return {@code true} if the action bar should be hidden, {@code false} otherwise.
     */
    protected abstract boolean shouldHideActionBar();

    protected abstract boolean shouldShowAds();

}
