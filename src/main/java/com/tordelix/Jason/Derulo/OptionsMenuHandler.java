package com.tordelix.Jason.Derulo;

import android.app.Activity;
import android.view.MenuItem;

/**
 * Handles the options menu items common to all screens.
 */
final class OptionsMenuHandler {

    private OptionsMenuHandler() {
    }

    /**
     * The action bar's home item finishes the activity. Returns true when the item was handled.
     */
    static boolean handle(Activity activity, MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            activity.finish();
            return true;
        }
        return false;
    }
}
