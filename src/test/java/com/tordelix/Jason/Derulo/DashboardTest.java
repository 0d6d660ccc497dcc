/*
 * Robolectric tests for the Dashboard activity: the action bar title, the share menu's chooser
 * intent, home finishing the activity, and grid column counts by orientation. They also cover the
 * grid dropping its adapter when detached and AnimationStarter skipping hidden views. start() runs
 * the activity through setup() and then idles the main looper, so posted layout work has finished
 * before any assertion.
 */
package com.tordelix.Jason.Derulo;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    /**
     * Overrides the hook so the action bar is hidden. The class is public and static so
     * Robolectric can create it as an activity.
     */
    public static class HiddenBarDashboard extends Dashboard {
        @Override
        protected boolean shouldHideActionBar() {
            return true;
        }
    }

    private static Dashboard start(Class<? extends Dashboard> type) {
        Dashboard dashboard = Robolectric.buildActivity(type).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return dashboard;
    }

    /**
     * Reads the column count from the grid's GridLayoutManager span count.
     */
    private static int columns(Dashboard dashboard) {
        RecyclerView grid = (RecyclerView) dashboard.findViewById(R.id.recyclerView);
        return ((GridLayoutManager) grid.getLayoutManager()).getSpanCount();
    }

    @Test
    public void dashboardShowsTitleAndSharesStoreLink() {
        Dashboard dashboard = start(Dashboard.class);
        assertTrue(dashboard.getSupportActionBar().isShowing());
        assertEquals("Jason Derulo", dashboard.getSupportActionBar().getTitle());
        Menu menu = shadowOf(dashboard).getOptionsMenu();
        assertEquals("Share", menu.findItem(R.id.share).getTitle());

        assertTrue(shadowOf(dashboard).clickMenuItem(R.id.share));
        Intent chooser = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("market://details?id=com.tordelix.Jason.Derulo"));
        assertEquals(View.GONE, dashboard.findViewById(R.id.contentAdLayout).getVisibility());
    }

    @Test
    public void homeFinishesTheDashboard() {
        Dashboard dashboard = start(Dashboard.class);
        assertTrue(shadowOf(dashboard).clickMenuItem(android.R.id.home));
        // Pressing home only finishes the activity; no other activity is checked for.
        assertTrue(dashboard.isFinishing());
    }

    @Test
    public void dashboardCanHideItsActionBar() {
        assertFalse(start(HiddenBarDashboard.class).getSupportActionBar().isShowing());
    }

    @Test
    public void gridHasItsColumnCountInPortrait() {
        assertEquals(AndromoRecyclerActivity.COLUMN_COUNT, columns(start(Dashboard.class)));
    }

    @Test
    @Config(qualifiers = "land")
    public void gridHasMoreColumnsInLandscape() {
        Dashboard dashboard = start(Dashboard.class);
        int landscape = columns(dashboard);
        assertTrue(landscape > AndromoRecyclerActivity.COLUMN_COUNT);

        // Attached again, the grid counts its columns from the same start.
        View grid = dashboard.findViewById(R.id.recyclerView);
        ViewGroup parent = (ViewGroup) grid.getParent();
        parent.removeView(grid);
        parent.addView(grid);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(landscape, columns(dashboard));
    }

    @Test
    public void gridDropsItsAdapterWhenDetached() {
        Dashboard dashboard = start(Dashboard.class);
        RecyclerView grid = (RecyclerView) dashboard.findViewById(R.id.recyclerView);
        RecyclerView.Adapter<?> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                // Three items make the adapter non-empty, so the assertions do not depend on an
                // empty list.
                return 3;
            }
        };
        grid.setAdapter(adapter);
        assertSame(adapter, grid.getAdapter());
        ((ViewGroup) grid.getParent()).removeView(grid);
        assertNull(grid.getAdapter());
    }

    @Test
    public void animationStartsOnVisibleViewOnly() {
        Dashboard dashboard = start(Dashboard.class);
        View view = dashboard.findViewById(R.id.recyclerView);
        Animation animation = new AlphaAnimation(0f, 1f);
        new AnimationStarter(view, animation).run();
        assertSame(animation, view.getAnimation());

        view.clearAnimation();
        view.setVisibility(View.GONE);
        new AnimationStarter(view, animation).run();
        assertNull(view.getAnimation());
    }
}
