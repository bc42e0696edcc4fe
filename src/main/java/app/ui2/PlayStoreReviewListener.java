/*
 * Positive button of the Play Store review prompt: it opens the app's Play Store details page,
 * logs the rating with the playstore source and dismisses the dialog.
 */
package app.ui2;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import org.calnolin.printplugin.PrintServiceUtils;

public final class PlayStoreReviewListener implements DialogInterface.OnClickListener {
    public final RatingDialog host;

    public PlayStoreReviewListener(RatingDialog ratingDialog) {
        this.host = ratingDialog;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        RatingDialog ratingDialog = this.host;
        String packageName = ratingDialog.context.getPackageName();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
        // NEW_TASK lets the view intent be started from the dialog's context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PrintServiceUtils.startActivityOrToast(ratingDialog.context, intent);
        // The float rating is rounded before logging, so 4.5 is logged as 5 and 4.0 as 4.
        ratingDialog.logRating(String.valueOf(Math.round(ratingDialog.ratingBar.getRating())), "playstore");
        dialogInterface.dismiss();
    }
}
