/*
 * Has the launcher screen keep its action bar and show ads, through DashboardActivity's two hooks.
 */
package com.tordelix.Jason.Derulo;

/**
 * The launcher screen.
 */
public class Dashboard extends DashboardActivity {

    @Override
    protected boolean shouldHideActionBar() {
        return false;
    }

    @Override
    protected boolean shouldShowAds() {
        return true;
    }
}
