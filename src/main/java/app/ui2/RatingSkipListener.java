/*
 * Negative button of the Play Store review prompt: it logs the rounded rating with the none
 * source, as a 3-star submit does, and dismisses the dialog.
 */
package app.ui2;

import android.content.DialogInterface;

public final class RatingSkipListener implements DialogInterface.OnClickListener {
    public final RatingDialog host;

    public RatingSkipListener(RatingDialog ratingDialog) {
        this.host = ratingDialog;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        RatingDialog ratingDialog = this.host;
        ratingDialog.logRating(String.valueOf(Math.round(ratingDialog.ratingBar.getRating())), "none");
        dialogInterface.dismiss();
    }
}
