/*
 * Applies the media type picked in a single-choice dialog to the activity's current job options.
 * It then closes the dialog, refreshes the option views and logs the choice.
 */
package app.ui2;

import android.content.DialogInterface;

import java.util.ArrayList;

import org.calnolin.printplugin.AdvancedPrintOptionsActivity;

public final class MediaTypeClickListener implements DialogInterface.OnClickListener {
    public final AdvancedPrintOptionsActivity activity;
    public final ArrayList mediaTypes;

    public MediaTypeClickListener(AdvancedPrintOptionsActivity activity, ArrayList mediaTypes) {
        this.activity = activity;
        this.mediaTypes = mediaTypes;
    }

    /**
     * which is the tapped row and indexes mediaTypes directly, so the dialog rows must be in the
     * same order as that list.
     */
    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        AdvancedPrintOptionsActivity advancedPrintOptionsActivity = this.activity;
        advancedPrintOptionsActivity.currentOptions.setSelectedAdvancedMediaType((String) this.mediaTypes.get(which));
        dialogInterface.dismiss();
        advancedPrintOptionsActivity.refreshOptionViews();
        advancedPrintOptionsActivity.analytics.logEventWithParam("option_selection", "action", "optionsMediaType");
    }
}
