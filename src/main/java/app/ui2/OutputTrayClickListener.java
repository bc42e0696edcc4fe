/*
 * Applies the output tray picked in a dialog to the activity's current job options. It then closes
 * the dialog, refreshes the option views and logs the choice.
 */
package app.ui2;

import android.content.DialogInterface;

import org.calnolin.printlibrary.CalnolinJobOptions;
import org.calnolin.printplugin.AdvancedPrintOptionsActivity;

public final class OutputTrayClickListener implements DialogInterface.OnClickListener {
    public final AdvancedPrintOptionsActivity activity;

    public OutputTrayClickListener(AdvancedPrintOptionsActivity advancedPrintOptionsActivity) {
        this.activity = advancedPrintOptionsActivity;
    }

    /**
     * which indexes the list from getSupportedOutputTrays, so the dialog must list trays in that
     * order and the list must not change while it is open.
     */
    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        AdvancedPrintOptionsActivity advancedPrintOptionsActivity = this.activity;
        CalnolinJobOptions calnolinJobOptions = advancedPrintOptionsActivity.currentOptions;
        calnolinJobOptions.setOutputTraySelection(calnolinJobOptions.getSupportedOutputTrays().get(which));
        dialogInterface.dismiss();
        advancedPrintOptionsActivity.refreshOptionViews();
        advancedPrintOptionsActivity.analytics.logEventWithParam("option_selection", "action", "optionsOutputTray");
    }
}
