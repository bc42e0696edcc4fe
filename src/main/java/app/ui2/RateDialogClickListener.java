/*
 * Logs a cancel on the rating dialog under a label chosen from its source, then dismisses the
 * dialog. A manualRating source logs cancelRating. Otherwise the value from
 * getRatingDialogOpenCount is compared with the rate_dialog_max_open_count setting: below it logs
 * cancel_first, and at or above it logs cancel_second.
 */
package app.ui2;

import android.content.Context;
import android.content.DialogInterface;

import org.calnolin.printplugin.AppServiceHolder;
import org.calnolin.printplugin.PrintServiceUtils;

public final class RateDialogClickListener implements DialogInterface.OnClickListener {

    public final RatingDialog rating;

    public RateDialogClickListener(RatingDialog ratingDialog) {
        this.rating = ratingDialog;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {


        // Log the cancel button click of this rating dialog
        RatingDialog r = rating;
        if (r.source.equals("manualRating")) {
            r.logRating("cancelRating", "none");
        } else {
            Context context = r.context;
            if (PrintServiceUtils.getRatingDialogOpenCount(context)
                    < (int) AppServiceHolder.getService(context).getLong("rate_dialog_max_open_count")) {
                r.logRating("cancel_first", "none");
            } else {
                r.logRating("cancel_second", "none");
            }
        }
        dialog.dismiss();

    }
}
