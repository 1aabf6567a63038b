/*
 * Reads sizes from the application context's display metrics.
 */
package com.velmerio.sport.util;

import com.velmerio.sport.MyApp;

public class Screen {
    public static int _screenWidth() {
        return MyApp.getContext().getResources().getDisplayMetrics().widthPixels;
    }

    public static int dip2px(int dp) {
        // Adding 0.5 rounds to the nearest pixel: 5dp at density 1.5 gives 7.5 + 0.5, which is 8.
        return (int) (dp * MyApp.getContext().getResources().getDisplayMetrics().density + 0.5f);
    }
}
