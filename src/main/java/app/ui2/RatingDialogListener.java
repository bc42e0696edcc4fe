/*
 * Submit button of the rating dialog. It saves 0 as the rating prompt state, closes the dialog and
 * routes by the chosen stars. Four or more stars lead to a Play Store review prompt when Google
 * Play services is available. Lower ratings open the email dialog or are only logged, depending on
 * the rating and on where the dialog came from.
 */
package app.ui2;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GoogleApiAvailabilityLight;

import org.calnolin.printplugin.CalnolinApplication;
import org.calnolin.printplugin.R;

public final class RatingDialogListener implements DialogInterface.OnClickListener {
    public final RatingDialog host;

    public RatingDialogListener(RatingDialog ratingDialog) {
        this.host = ratingDialog;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        RatingDialog ratingDialog = this.host;
        CalnolinApplication.savePromptForRating(ratingDialog.context, 0);
        dialogInterface.dismiss();
        // With 4 or more stars but Google Play services unavailable, nothing else happens and the
        // rating is not logged.
        if (ratingDialog.ratingBar.getRating() >= 4.0d) {
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(ratingDialog.context, GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE) == 0) {
                View inflate = LayoutInflater.from(ratingDialog.context).inflate(R.layout.play_store_review_view, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(ratingDialog.context, R.style.DialogTheme);
                builder.setView(inflate);
                // Yes opens the Play Store and logs with the playstore source; No only logs with
                // the none source.
                builder.setPositiveButton(android.R.string.yes, new PlayStoreReviewListener(ratingDialog));
                builder.setNegativeButton(android.R.string.no, new RatingSkipListener(ratingDialog));
                Dialog dialog = builder.create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
                return;
            }
            return;
        }
        // Outside manualRating, 2.5 stars opens the email dialog, exactly 3.0 logs 3 with the none
        // source, and 3.5 does nothing more. From manualRating, every rating below 4 opens the
        // email dialog.
        if (!ratingDialog.source.equals("manualRating")) {
            if (ratingDialog.ratingBar.getRating() < 3.0d) {
                ratingDialog.showEmailDialog();
            } else if (ratingDialog.ratingBar.getRating() == 3.0d) {
                ratingDialog.logRating(String.valueOf(Math.round(ratingDialog.ratingBar.getRating())), "none");
            }
        } else {
            ratingDialog.showEmailDialog();
        }
    }
}
