package com.tordelix.Jason.Derulo;

import android.content.Context;
import android.util.DisplayMetrics;

final class DisplayUtils {

    private DisplayUtils() {
    }

    static boolean isAdaptiveGrid(Context context) {
        return context.getResources().getBoolean(R.bool.adaptive_grid);
    }

    /**
     * Returns the screen's width in portrait: the smaller of the display's width and height, in
     * pixels.
     */
    static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
