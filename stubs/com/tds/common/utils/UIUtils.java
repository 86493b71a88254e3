// Stands in for the common library com.tds.common (not to be had).
package com.tds.common.utils;

import android.content.Context;

public class UIUtils {

    public static int getWindowWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getWindowHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int dp2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static String getLocalizedString(Context context, int resId) {
        return context.getResources().getString(resId);
    }
}
