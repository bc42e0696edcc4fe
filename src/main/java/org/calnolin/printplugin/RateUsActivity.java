/*
 * Shows a rating dialog whose submit button stays disabled until onRatingChanged sees a rating of
 * at least one star. On submit, the rounded rating is logged under the prompt source taken from
 * the launch extras, and the rating picks the next step. Four stars or more offers the Play Store
 * page. Lower ratings may offer a support email through showEmailSupportDialog. Middling ratings
 * from non-manual prompts just record the prompt status and finish. Each dialog button ends up
 * finishing the activity.
 */
package org.calnolin.printplugin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsSeekBar;
import android.widget.RatingBar;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatRatingBar;

import java.lang.reflect.Field;

import timber.log.Timber;

public class RateUsActivity extends Activity implements RatingBar.OnRatingBarChangeListener
{
    /**
     * Kept so the positive button can be disabled after show() and enabled later by
     * onRatingChanged.
     */
    private AlertDialog mDialog;
    private AppCompatRatingBar ratingBar;
    private Analytics eventTracker;
    /**
     * Stays null when the intent has no extras; it is then logged as null and never matches
     * "manualRating".
     */
    private String promptSource;

    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        View rateUsView = getLayoutInflater().inflate(R.layout.rating_view, null);
        eventTracker = Analytics.getInstance(this);
        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
        	promptSource = extras.getString("extra_prompt_rating");
        }
        ratingBar = (AppCompatRatingBar) rateUsView.findViewById(R.id.calnolin_ratingBar);
        ratingBar.setOnRatingBarChangeListener(this);
        
        // using reflection to set mTouchProgressOffset to 0.6
        try 
        {
            // The field is private to AbsSeekBar, so it is set by reflection on the superclass and
            // not on AppCompatRatingBar.
            Field f = AbsSeekBar.class.getDeclaredField("mTouchProgressOffset");
            f.setAccessible(true);
            f.set(ratingBar, 0.6f);
        } catch (Exception e)
            {
            // Any failure is only logged, and the rating bar keeps its default touch behaviour.
            Timber.e(e, "unable to set mTouchProgressOffset value for ratingbar");
            }
        // Not cancelable, so back and outside touches cannot dismiss it; only the two buttons
        // close it.
        mDialog = new AlertDialog.Builder(this)
                .setMessage(getString(R.string.calnolin_rating_message))
                .setView(rateUsView)
                .setCancelable(false)
                .setPositiveButton(R.string.calnolin_rate_now, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {  
                    	// Math.round on the float rating gives whole stars, e.g. 3.5 is logged as
                    	// "4" and 2.5 as "3", while the branches below compare the unrounded
                    	// value.
                    	eventTracker.logEventWithParam("rating", promptSource, String.valueOf(Math.round(ratingBar.getRating())));
                        dialog.dismiss();

                        // Example: 4.0 or 4.5 reaches the Play Store prompt, but 3.5 does not,
                        // even though it was logged as 4.
                        if((double) ratingBar.getRating() >= 4.0)
                        {
                        	View playStoreReviewView = getLayoutInflater().inflate(R.layout.play_store_review_view, null);
                            new android.app.AlertDialog.Builder(RateUsActivity.this)
                                .setView(playStoreReviewView)
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        String packageName = RateUsActivity.this.getPackageName();
                                        PrintServiceUtil2.startActivitySafely(
                                                new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)), RateUsActivity.this);
                                        // Status 0 is stored after visiting the Play Store, after
                                        // choosing to email support, or after a 3 or 3.5 star rating from
                                        // a non-manual prompt. The "no" buttons never store it.
                                        CalnolinApplication.savePromptForRating(RateUsActivity.this, 0);
                                        dialog.dismiss();
                                        // finishAndRemoveTask also drops the task from the recents
                                        // list; it needs API 21, so older devices fall back to
                                        // finish().
                                        if (Build.VERSION.SDK_INT >= 21) {
                                        	finishAndRemoveTask();
                                        } else {
                                        	finish();
                                        }
                                    }
                                })
                                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        dialog.dismiss();
                                        if (Build.VERSION.SDK_INT >= 21) {
                                        	finishAndRemoveTask();
                                        } else {
                                        	finish();
                                        }
                                    }
                                })
                                .show()
                                .setCanceledOnTouchOutside(false);
                        }
                        else
                        {
                        	// A manual prompt offers support for any rating under 4. Other sources
                        	// offer it only under 3, and 3 or 3.5 just finishes.
                        	if ("manualRating".equals(promptSource))
                        	{
                        		// For a manual prompt, any rating from 1 to 3.5 leads here.
                        		showEmailSupportDialog();
                        	}
                        	else
                        	{
                        		// Example for a non-manual source: 2.5 offers support, while 3.0
                        		// or 3.5 records status 0 and closes with a plain finish().
                        		double rating = ratingBar.getRating();
	                            if (rating < 3.0)
	                            {
	                            	showEmailSupportDialog();
	                            }
	                            else
	                            {
	                            	CalnolinApplication.savePromptForRating(RateUsActivity.this, 0);
	                            	finish();
	                            }
                        	}
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
						// Cancel logs its own marker in place of a star count and leaves the
						// stored prompt status unchanged.
						eventTracker.logEventWithParam("rating", promptSource, "cancelRating");
                        dialog.dismiss();
                        if (Build.VERSION.SDK_INT >= 21) {
                        	finishAndRemoveTask();
                        } else {
                        	finish();
                        }
                    }
        }).show();
        // getButton returns the button only after show() has built the dialog. The button stays
        // off until a rating of at least 1 arrives.
        mDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
    }

    /**
     * Used for low ratings only. Yes stores status 0 and then hands off to
     * PrintServiceUtil2.sendFeedbackEmail; no just closes.
     */
    private void showEmailSupportDialog()    {
		View emailSupportView = getLayoutInflater().inflate(R.layout.email_support_view, null);
        new android.app.AlertDialog.Builder(RateUsActivity.this)
            .setView(emailSupportView)
            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    // Stored before the email call, so the status is saved even if sending fails.
                    CalnolinApplication.savePromptForRating(RateUsActivity.this, 0);
                    dialog.dismiss();
                    PrintServiceUtil2.sendFeedbackEmail(RateUsActivity.this);
                    if (Build.VERSION.SDK_INT >= 21) {
                    	finishAndRemoveTask();
                    } else {
                    	finish();
                    }
                }
            })
            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                    if (Build.VERSION.SDK_INT >= 21) {
                    	finishAndRemoveTask();
                    } else {
                    	finish();
                    }
                }
            })
            .show()
            .setCanceledOnTouchOutside(false);
	}

    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        // A rating below one star, e.g. 0.0 after the bar is dragged to the left edge, is raised
        // to 1.0, so zero can never be submitted; the button is not enabled on this call.
        if(rating < 1.0) {
            RateUsActivity.this.ratingBar.setRating(1.0f);
        } else {
            // Once enabled, the button stays enabled for the rest of the dialog's life.
            mDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
        }
    }
}
