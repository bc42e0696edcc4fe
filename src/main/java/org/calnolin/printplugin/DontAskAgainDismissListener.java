/*
 * When the dialog is dismissed by any route, hands the checkbox, preferences and key fixed at
 * construction to CalnolinPrinterInfoActivity.clearDontShowAgain. That method decides what is
 * stored.
 */
package org.calnolin.printplugin;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.CheckBox;

final class DontAskAgainDismissListener implements DialogInterface.OnDismissListener {
    private final CheckBox checkBox;
    private final SharedPreferences preferences;
    private final String preferenceKey;

    DontAskAgainDismissListener(CheckBox checkBox, SharedPreferences preferences, String preferenceKey) {
        this.checkBox = checkBox;
        this.preferences = preferences;
        this.preferenceKey = preferenceKey;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        CalnolinPrinterInfoActivity.clearDontShowAgain(checkBox, preferences, preferenceKey);
    }
}
