// Stands in for the common library com.tds.common (not to be had).
package com.tds.common.widgets;

import android.app.Dialog;
import android.view.View;

public class HoloThemeHelper {

    public static void fixHoloDialogBlueLine(Dialog dialog) {
        int dividerId = dialog.getContext().getResources().getIdentifier("titleDivider", "id", "android");
        View divider = dividerId == 0 ? null : dialog.findViewById(dividerId);
        if (divider != null) {
            divider.setVisibility(View.GONE);
        }
    }
}
