package app.ui2;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;

import org.calnolin.printplugin.HomeActivity;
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
        CalnolinApplication.setRatingCounter(ratingDialog.context, 0);
        dialogInterface.dismiss();
        if (ratingDialog.ratingBar.getRating() >= 4.0d) {
            int i2 = HomeActivity.NONE;
            if (s2.e.d.b(ratingDialog.context, s2.f_2.a) == 0) {
                View inflate = LayoutInflater.from(ratingDialog.context).inflate(R.layout.play_store_review_view, null);
                androidx.appcompat.app.d_2.a builder = new androidx.appcompat.app.d_2.a(ratingDialog.context, R.style.DialogTheme);
                builder.f(inflate);
                builder.d(android.R.string.yes, new PlayStoreReviewListener(ratingDialog));
                builder.c(android.R.string.no, new RatingSkipListener(ratingDialog));
                Dialog dialog = builder.a();
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
                return;
            }
            return;
        }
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
