package com.tordelix.Jason.Derulo;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which is not part of this code: it shows no ad.
 */
final class AdHelper {

    private AdHelper() {
    }

    /**
     * Shows no banner and hides the ad layout.
     */
    static void loadBannerAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    static void onActivityCreated() {
    }
}
