/*
 * Holds static dialog helpers; the private constructor keeps the class from being instantiated.
 */
package com.valdaza.file.manager.util;

import android.app.Dialog;
import android.os.Build;
import android.view.View;

/**
 * Helpers for dialogs.
 */
public final class DialogUtils {

    private DialogUtils() {
    }

    /**
     * Below API 21 a dialog without a title still draws the platform's title divider; this hides
     * it. From API 21 on there is nothing to hide.
     */
    public static void hideDialogHeaderOnApiLower21(Dialog dialog) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            return;
        // getIdentifier returns 0 when the platform has no such id.
        int dividerId = dialog.getContext().getResources().getIdentifier("titleDivider", "id", "android");
        // With a zero id no lookup is made; a missing divider is not an error.
        View divider = dividerId == 0 ? null : dialog.findViewById(dividerId);
        if (divider != null)
            divider.setVisibility(View.GONE);
    }
}
