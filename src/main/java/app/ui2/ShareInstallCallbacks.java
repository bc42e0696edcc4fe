package app.ui2;

import android.text.TextUtils;

import com.google.android.play.core.splitinstall.SplitInstallException;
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
public final class ShareInstallCallbacks implements DirectOfficeClient.RenderHost, o3.d_2, SplitInstallHelper.SplitInstallCallback, o3.c_2 {

  /**
   * Used only in log messages, not to pick the module.
   */
  private static final String DIRECT_OFFICE_MODULE = "DirectOfficeService";

  public final ShareToPrintActivity activity;

  public ShareInstallCallbacks(ShareToPrintActivity activity) {
    this.activity = activity;
  }

  /**
   * An empty result finishes the task, anything else is shown to the user.
   */
  public void handleShareResult(String pdf) {
    // TextUtils.isEmpty treats null as empty, so null also counts as success. Any non-empty string
    // is shown as error text.
    if (TextUtils.isEmpty(pdf)) {
      Analytics analytics = activity.analytics;
      if (analytics != null) {
        analytics.logEvent(null, "share_success");
      }
      activity.finishAndRemoveTask();
    } else {
      activity.showError(pdf);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void f(o3.g_2 state) {
    // This callback only logs. It neither cancels the running session nor waits for it.
    if (state.n()) {
      for (z4.c_2 sessionState : (List<z4.c_2>) state.j()) {
        if (sessionState.f() == 2) {
          activity.crashlytics.log("Another split install instance already running. Should wait for the current instance to complete.");
          Timber.e("Another split install instance already running. Should wait for the current instance to complete.");
        }
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void h(Exception e) {
    String s;
    // Logged first, so every failure is counted once, whatever its type.
    activity.analytics.logEventWithParam("do_installation", "result", "Fail");

    if (e instanceof SplitInstallException) {
      int errorCode = ((SplitInstallException) e).o.p;
      activity.crashlytics.log("SplitInstallException errorcode : " + errorCode);
      switch(errorCode) {
        case SplitInstallErrorCode.NETWORK_ERROR :
            activity.crashlytics.log("Failed to dynamically load Module " + DIRECT_OFFICE_MODULE + ": SplitInstallErrorCode.NETWORK_ERROR.");
            Timber.e("Failed to dynamically load Module %s: SplitInstallErrorCode.NETWORK_ERROR.", DIRECT_OFFICE_MODULE);
            s = activity.getString(R.string.calnolin_fail_reason_network_not_available);
            break;
        case SplitInstallErrorCode.ACCESS_DENIED :
          activity.crashlytics.log("Failed to dynamically load Module " + DIRECT_OFFICE_MODULE + ": SplitInstallErrorCode.ACCESS_DENIED. Download not permitted under current device circumstances"
              + " (eg. App in background)");
          Timber.e("Failed to dynamically load Module %s: SplitInstallErrorCode.ACCESS_DENIED. Download not permitted under current device circumstances (eg. App in background)", DIRECT_OFFICE_MODULE);
          s = activity.getString(R.string.calnolin_fail_reason_access_denied);
          break;
        case SplitInstallErrorCode.ACTIVE_SESSIONS_LIMIT_EXCEEDED :
            activity.crashlytics.log("Failed to dynamically load Module " + DIRECT_OFFICE_MODULE + ": SplitInstallErrorCode.ACTIVE_SESSIONS_LIMIT_EXCEEDED.");
            Timber.e("Failed to dynamically load Module %s: SplitInstallErrorCode.ACTIVE_SESSIONS_LIMIT_EXCEEDED.", DIRECT_OFFICE_MODULE);
            s = activity.getString(R.string.calnolin_fail_reason_active_sessions_limit_exceeded);

            activity.crashlytics.log("checkForActiveDownloads()");

            // A new callback instance is registered for this check. The error below is still shown
            // right away.
            activity.splitInstallManager.g().b(new ShareInstallCallbacks(activity));

          break;
        case SplitInstallErrorCode.INSUFFICIENT_STORAGE :
            activity.crashlytics.log("Failed to dynamically load Module " + DIRECT_OFFICE_MODULE + ": SplitInstallErrorCode.INSUFFICIENT_STORAGE.");
            Timber.e("Failed to dynamically load Module %s: SplitInstallErrorCode.INSUFFICIENT_STORAGE.", DIRECT_OFFICE_MODULE);
            s = activity.getString(R.string.calnolin_fail_reason_insufficient_storage);
          break;
        // Unlisted codes, like non-split exceptions, get the generic renderer-not-installed
        // message.
        default:
            activity.crashlytics.log("Failed to dynamically load Module " + DIRECT_OFFICE_MODULE + ": SplitInstallErrorCode." + errorCode);
            Timber.e("Failed to dynamically load Module %s: SplitInstallErrorCode.%d.", DIRECT_OFFICE_MODULE, errorCode);
            s = activity.getString(R.string.calnolin_office_renderer_not_installed, activity.getString(R.string.directoffice_name));
      }
    } else {
      // Any exception that is not a SplitInstallException ends up here, whatever its actual class.
      activity.crashlytics.log("Failed to dynamically load Module " + DIRECT_OFFICE_MODULE + ": Possibility: ClassCastException reason unknown.");
      Timber.e("Failed to dynamically load Module %s: Possibility: %s.", DIRECT_OFFICE_MODULE, "ClassCastException reason unknown");
      s = activity.getString(R.string.calnolin_office_renderer_not_installed, activity.getString(R.string.directoffice_name));
    }
    // Every branch assigns s, so the user always sees exactly one error message.
    activity.showError(s);
  }

}
