/*
 * Star rating prompt that is built and shown as soon as a RatingDialog is constructed. The
 * positive button starts disabled, and onRatingChanged enables it once the rating is at least 1.
 * RatingDialogListener and RateDialogClickListener, which receive this object, handle the two
 * buttons. showEmailDialog offers a support email, and logRating sends a "rating" analytics event
 * whose extra fields depend on source.
 */
package app.ui2;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RatingBar;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import org.calnolin.printplugin.Analytics;
import org.calnolin.printplugin.AppServiceHolder;
import org.calnolin.printplugin.CalnolinApplication;
import org.calnolin.printplugin.PrintServiceUtils;
import org.calnolin.printplugin.R;

public final class RatingDialog implements RatingBar.OnRatingBarChangeListener {
    public final Context context;
    public final String source;
    public RatingBar ratingBar;
    public androidx.appcompat.app.AlertDialog dialog;
    public Analytics analytics;

    public RatingDialog(Context context, String source) {

        this.context = context;
        this.source = source;

        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.rating_view, null);

        analytics = Analytics.getInstance(context);

        ratingBar = view.findViewById(R.id.calnolin_ratingBar);
        ratingBar.setOnRatingBarChangeListener(this);
        // Layer 0 of the bar's progress drawable gets the empty-star color, and layers 1 and 2 get
        // the accent color. The cast assumes a LayerDrawable with at least three layers.
        LayerDrawable stars = (LayerDrawable) ratingBar.getProgressDrawable();
        DrawableCompat.setTint(stars.getDrawable(2), ContextCompat.getColor(context, R.color.calnolin_accent));
        DrawableCompat.setTint(stars.getDrawable(1), ContextCompat.getColor(context, R.color.calnolin_accent));
        DrawableCompat.setTint(stars.getDrawable(0), ContextCompat.getColor(context, R.color.calnolin_empty_stars));

        String message = context.getString(R.string.calnolin_rating_message);
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context, R.style.DialogTheme);
        builder.setMessage(message);
        builder.setView(view);
        // The back press and outside touches are both disabled, so only a button can close the
        // dialog.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.calnolin_rate_now, new RatingDialogListener(this));
        builder.setNegativeButton(android.R.string.cancel, new RateDialogClickListener(this));

        dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        // This runs right after show(), so it is saved even if the user never rates.
        CalnolinApplication.savePromptForRating(context, 2);

        // Disable the Rate button when it's initialized
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
    }

    /**
     * The first argument is stored under "action" and the second under "review". The "autoRating"
     * source also adds the remote rating settings, and a source other than the two known ones
     * leaves only "action".
     */
    public final void logRating(String review, String action) {
        Bundle bundle = new Bundle();
        bundle.putString("action", review);
        if (source.equals("autoRating")) {
            bundle.putString("category", "auto");
            bundle.putString("review", action);
            // The two counts are narrowed to int, the two flags become 1 or 0, and the idle
            // timeout stays a long.
            bundle.putInt("rate_min_successful_prints", (int) AppServiceHolder.getService(context).getLong("rate_dialog_min_successful_prints_count"));
            bundle.putInt("rate_max_dialog_open_count", (int) AppServiceHolder.getService(context).getLong("rate_dialog_max_open_count"));
            bundle.putLong("rate_idle_launcher_timeout", AppServiceHolder.getService(context).getLong("rate_dialog_idle_launcher_millis"));
            bundle.putInt("rate_should_user_traverse_app", AppServiceHolder.getService(context).getBoolean("rate_dialog_should_user_traverse_app") ? 1 : 0);
            bundle.putInt("rate_reset_counters_on_upgrade", AppServiceHolder.getService(context).getBoolean("rate_dialog_reset_counters_on_app_upgrade") ? 1 : 0);

        } else if (source.equals("manualRating")) {
            bundle.putString("review", action);
            bundle.putString("category", "manual");
        }
        analytics.logEvent(bundle, "rating");
    }

    /**
     * Inside these listeners, dialog is the email dialog passed to onClick, not the rating dialog
     * field.
     */
    public final void showEmailDialog() {

        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.email_support_view, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogTheme);
        builder.setView(view);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // FLAG_ACTIVITY_NEW_TASK lets the email activity start even when context is not an
                // Activity.
                PrintServiceUtils.sendFeedbackEmail(context, Intent.FLAG_ACTIVITY_NEW_TASK);
                // The rating is rounded for logging, so 3.5 stars logs "4" as the action with
                // review "email".
                logRating(String.valueOf(Math.round(ratingBar.getRating())), "email");
            }
        });

        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                logRating(String.valueOf(Math.round(ratingBar.getRating())), "none");
                dialog.dismiss();
            }
        });

        Dialog emailDialog = builder.create();
        emailDialog.setCanceledOnTouchOutside(false);
        emailDialog.show();
    }

    @Override
    public final void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        // A rating under 1 is pushed back to 1, so zero stars can't be kept, and any rating of 1
        // or more enables the Rate button.
        if (rating < 1.0) {
            this.ratingBar.setRating(1.0f);
        } else {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
        }
    }
}
