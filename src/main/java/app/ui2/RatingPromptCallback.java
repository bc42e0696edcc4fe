/*
 * Runs when the app service is ready and decides whether to open a RatingDialog on its own. The
 * checks run from outer to inner: there are printers, bleRequested is false, and the rating-prompt
 * preference is not 0. Next, after a timeout, the printer list must be visible. Then a pending
 * user action or the timeout is needed. Last, there must be enough successful prints and fewer
 * earlier prompts than the remote maximum.
 */
package app.ui2;

import org.calnolin.printplugin.AppServiceHolder;
import org.calnolin.printplugin.HomeActivity;
import org.calnolin.printplugin.CalnolinApplication;
import org.calnolin.printplugin.PrintServiceUtils;
import org.calnolin.printplugin.R;

import androidx.preference.PreferenceManager;

import timber.log.Timber;

/**
 * Decides whether the user is automatically prompted for a rating.
 */
public final class RatingPromptCallback implements AppServiceHolder.ReadyListener {
  public final HomeActivity activity;
  public final boolean timedOut;

  public RatingPromptCallback(HomeActivity activity, boolean timedOut) {
    this.activity = activity;
    this.timedOut = timedOut;
  }

  @Override
  public final void onReady() {
    int successfulPrintJobCount = PrintServiceUtils.getSuccessfulPrintJobCount(activity);
    int ratingShownCount = PrintServiceUtils.getRatingDialogOpenCount(activity);
    // This value feeds only the debug log; the decision reads it again further down.
    boolean userAction = AppServiceHolder.getService(activity).getBoolean("rate_dialog_should_user_traverse_app") && activity.userActionPending;
    Timber.d("Success Prints: %d, Rating Dialog Open C: %d, App Traversed: %s, TimeOut: %s, Printers: %d", successfulPrintJobCount, ratingShownCount, userAction, timedOut, activity.printers.size());
    // only auto-prompt if there are printers and user hasn't previously disabled ratings.
    if ((activity.printers.size() > 0) && !activity.bleRequested && PreferenceManager.getDefaultSharedPreferences(activity).getInt(activity.getString(R.string.preference_key_prompt_for_rating), 2) != 0) {
      // After a timeout the printer list has to be ready as well.
      if (!timedOut || activity.printerListFragment.isVisible()) {
        // For example, with a remote minimum of 3 prints and a maximum of 2 prompts, 3 successful
        // prints and 1 earlier prompt open the dialog. The open count then becomes 2, which blocks
        // later prompts.
        int ratingDialogMaxOpenCount = (int) AppServiceHolder.getService(activity).getLong("rate_dialog_max_open_count");
        userAction = AppServiceHolder.getService(activity).getBoolean("rate_dialog_should_user_traverse_app") && activity.userActionPending;
        if (userAction || timedOut) {
          // Successful print and less than MAX times rating prompt is shown.
          if ((successfulPrintJobCount >= (int) AppServiceHolder.getService(activity).getLong("rate_dialog_min_successful_prints_count")) && (ratingShownCount < ratingDialogMaxOpenCount)) {
            CalnolinApplication.savePromptForRating(activity.getBaseContext(), 1);
            // The stored open count is incremented before the dialog is created, so the next check
            // sees the new value.
            PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt(activity.getString(R.string.preference__key_rating_dialog_open_count), PrintServiceUtils.getRatingDialogOpenCount(activity) + 1).apply();
            new RatingDialog(activity, "autoRating");
            // Removing the successful-print count makes it start again, so any later prompt needs
            // the minimum number of new successful prints.
            PreferenceManager.getDefaultSharedPreferences(activity).edit().remove(activity.getString(R.string.preference__key_successful_print_job_count)).apply();
            // Setting bleRequested makes the outer test fail on later callbacks for this activity.
            // removeCallbacksAndMessages(null) drops every pending post on activity.handler.
            activity.userActionPending = false;
            activity.bleRequested = true;
            // Cancel any remaining posted delays.
            activity.handler.removeCallbacksAndMessages(null);
          }
        }
      }
    }
  }
}
