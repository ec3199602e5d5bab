/*
 * Converts display units to pixels using system resources.
 */
package com.tordevio.core.util;

import android.content.Context;
import android.content.res.Resources;

public class DisplayUtils {

    /**
     * The system status_bar_height dimension, or 0 when the system has none.
     */
    public static int getStatusBarHeight(Context context) {
        Resources res = context.getResources();
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }

    public static int dpToPx(float dp) {
        // Rounds to the nearest pixel by adding 0.5 before truncating: 10 dp at density 2.75 gives
        // 27.5 + 0.5, so 28 px.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }
}
