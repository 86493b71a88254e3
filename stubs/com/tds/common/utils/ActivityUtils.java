// Stands in for the common library com.tds.common (not to be had).
package com.tds.common.utils;

import android.app.Activity;

public class ActivityUtils {

    public static boolean isActivityNotAlive(Activity activity) {
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }
}
