/*
 * Reads the current display configuration: whether the screen is landscape and how wide it is in
 * pixels.
 */
package com.velvevia.laguradja.offlinelengkap;

import android.content.Context;
import android.content.res.Configuration;

final class ScreenUtils {
    private ScreenUtils() {
    }

    static boolean isLandscape(Context context) {
        // Any other orientation value, portrait or undefined, counts as not landscape.
        return context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * The width of the screen in its current orientation, in pixels.
     */
    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
