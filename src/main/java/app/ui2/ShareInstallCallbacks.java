/*
 * Ends the share-to-print flow and reports failures to install the DirectOfficeService module on
 * demand. handleShareResult closes the task when the result is empty and shows the text as an
 * error otherwise. onFailure turns a failed install into a localized message and always ends the
 * activity through finishError. For the active-sessions-limit error it also queries the current
 * install sessions with a new instance, whose onComplete logs any session with status 2. All
 * shared state lives in the ShareToPrintActivity.
 */
package app.ui2;

import android.text.TextUtils;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;

import com.google.android.play.core.splitinstall.SplitInstallException;
import com.google.android.play.core.splitinstall.SplitInstallSessionState;
import com.google.android.play.core.splitinstall.model.SplitInstallErrorCode;

import java.util.List;

import org.calnolin.printplugin.Analytics;
import org.calnolin.printplugin.DirectOfficeClient;
import org.calnolin.printplugin.R;
import org.calnolin.printplugin.ShareToPrintActivity;
import org.calnolin.printplugin.SplitInstallHelper;

import timber.log.Timber;

/**
 * Callbacks for the share result and for the dynamic installation of the DirectOfficeService module.
 */
public final class ShareInstallCallbacks implements DirectOfficeClient.RenderHost, OnFailureListener, SplitInstallHelper.SplitInstallCallback, OnCompleteListener {

  private static final String DIRECT_OFFICE_MODULE = "DirectOfficeService";

  /**
   * Supplies the analytics, crash logging, split install manager and finish methods used by every
   * callback here.
   */
  public final ShareToPrintActivity activity;

  public ShareInstallCallbacks(ShareToPrintActivity activity) {
    this.activity = activity;
  }

  /**
   * An empty result finishes the task, anything else is shown to the user.
   */
  public void handleShareResult(String pdf) {
    // Null and the empty string both count as success; any other string goes unchanged to
    // finishError as the message shown to the user.
    if (TextUtils.isEmpty(pdf)) {
      Analytics analytics = activity.mAnalytics;
      // When the activity has no analytics object, the success event is skipped and the task still
      // finishes.
      if (analytics != null) {
        analytics.logEvent(null, "share_success");
      }
      // finishAndRemoveTask also removes the task from the recent apps list.
      activity.finishAndRemoveTask();
    } else {
      activity.finishError(pdf);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void onComplete(Task state) {
    // A failed query is ignored. On success the result is cast to a list of session states, which
    // holds for the getSessionStates task that onFailure registers this listener on.
    if (state.isSuccessful()) {
      for (SplitInstallSessionState sessionState : (List<SplitInstallSessionState>) state.getResult()) {
        // Only sessions with status 2 are reported, to both crash logging and Timber; nothing else
        // changes.
        if (sessionState.status() == 2) {
          activity.mCrashlytics.log("Another split install instance already running. Should wait for the current instance to complete.");
          Timber.e("Another split install instance already running. Should wait for the current instance to complete.");
        }
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void onFailure(Exception e) {
    String s;
    // The failure event is logged once, before the cause is examined.
    activity.mAnalytics.logEventWithParam("do_installation", "result", "Fail");

    // Only a SplitInstallException carries an error code. Each code named here picks its own
    // message resource, and any other code falls back to the generic renderer-not-installed
    // message.
    if (e instanceof SplitInstallException) {
      int errorCode = ((SplitInstallException) e).getErrorCode();
      activity.mCrashlytics.log("SplitInstallException errorcode : " + errorCode);
      switch(errorCode) {
        case SplitInstallErrorCode.NETWORK_ERROR :
            activity.mCrashlytics.log("Failed to dynamically load Module " + DIRECT_OFFICE_MODULE + ": SplitInstallErrorCode.NETWORK_ERROR.");
            Timber.e("Failed to dynamically load Module %s: SplitInstallErrorCode.NETWORK_ERROR.", DIRECT_OFFICE_MODULE);
            s = activity.getString(R.string.calnolin_fail_reason_network_not_available);
            break;
        case SplitInstallErrorCode.ACCESS_DENIED :
          activity.mCrashlytics.log("Failed to dynamically load Module " + DIRECT_OFFICE_MODULE + ": SplitInstallErrorCode.ACCESS_DENIED. Download not permitted under current device circumstances"
              + " (eg. App in background)");
          Timber.e("Failed to dynamically load Module %s: SplitInstallErrorCode.ACCESS_DENIED. Download not permitted under current device circumstances (eg. App in background)", DIRECT_OFFICE_MODULE);
          s = activity.getString(R.string.calnolin_fail_reason_access_denied);
          break;
        case SplitInstallErrorCode.ACTIVE_SESSIONS_LIMIT_EXCEEDED :
            activity.mCrashlytics.log("Failed to dynamically load Module " + DIRECT_OFFICE_MODULE + ": SplitInstallErrorCode.ACTIVE_SESSIONS_LIMIT_EXCEEDED.");
            Timber.e("Failed to dynamically load Module %s: SplitInstallErrorCode.ACTIVE_SESSIONS_LIMIT_EXCEEDED.", DIRECT_OFFICE_MODULE);
            s = activity.getString(R.string.calnolin_fail_reason_active_sessions_limit_exceeded);

            activity.mCrashlytics.log("checkForActiveDownloads()");

            // This query runs asynchronously while finishError below runs at once, so its result
            // only reaches the logs through onComplete.
            activity.mSplitInstallManager.getSessionStates().addOnCompleteListener(new ShareInstallCallbacks(activity));

          break;
        case SplitInstallErrorCode.INSUFFICIENT_STORAGE :
            activity.mCrashlytics.log("Failed to dynamically load Module " + DIRECT_OFFICE_MODULE + ": SplitInstallErrorCode.INSUFFICIENT_STORAGE.");
            Timber.e("Failed to dynamically load Module %s: SplitInstallErrorCode.INSUFFICIENT_STORAGE.", DIRECT_OFFICE_MODULE);
            s = activity.getString(R.string.calnolin_fail_reason_insufficient_storage);
          break;
        default:
            activity.mCrashlytics.log("Failed to dynamically load Module " + DIRECT_OFFICE_MODULE + ": SplitInstallErrorCode." + errorCode);
            Timber.e("Failed to dynamically load Module %s: SplitInstallErrorCode.%d.", DIRECT_OFFICE_MODULE, errorCode);
            s = activity.getString(R.string.calnolin_office_renderer_not_installed, activity.getString(R.string.directoffice_name));
      }
    } else {
      activity.mCrashlytics.log("Failed to dynamically load Module " + DIRECT_OFFICE_MODULE + ": Possibility: ClassCastException reason unknown.");
      Timber.e("Failed to dynamically load Module %s: Possibility: %s.", DIRECT_OFFICE_MODULE, "ClassCastException reason unknown");
      s = activity.getString(R.string.calnolin_office_renderer_not_installed, activity.getString(R.string.directoffice_name));
    }
    // Every branch assigns s, so the activity always closes with an error message whatever the
    // cause.
    activity.finishError(s);
  }

}
