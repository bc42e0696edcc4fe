/*
 * Binds to a document-rendering service in this package as soon as it is constructed, then gets
 * the result back through the binder callback stub and sends it on to the sharing activity.
 * DirectOfficeServiceConnection fills in service and bound when the connection arrives, and runs
 * any tasks queued in pendingTasks. When the service calls onFinished, the client releases the
 * service, logs the result and unbinds. It then stores outputPath and either hands the rendered
 * file to the activity for printing or finishes the activity with an error message. The host must
 * be a ShareInstallCallbacks, because the callback casts it to reach the activity.
 */
package org.calnolin.printplugin;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.RemoteException;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.util.concurrent.CopyOnWriteArrayList;

import org.calnolin.common.CoroutinesAsyncTask;

import timber.log.Timber;

import app.ui2.ShareInstallCallbacks;

import directoffice.IDirectOfficeCallback;
import directoffice.IDirectOfficeService;

public final class DirectOfficeClient {

    // Connection used to bind to DirectOfficeService
    public final DirectOfficeServiceConnection serviceConnection;

    // Tasks waiting for the service connection
    public final CopyOnWriteArrayList<CoroutinesAsyncTask> pendingTasks =
            new CopyOnWriteArrayList<>();

    /**
     * Interface of the bound DirectOfficeService, or null while not connected.
     */
    public IDirectOfficeService service = null;

    // Don't attempt to unbind from the service unless the client has received some
    // information about the service's state.
    public boolean bound = false;

    /**
     * Set from the service callback. The success path reads it back through
     * activity.mOfficeRender, so that field must hold this client by then.
     */
    public String outputPath = null;

    //Application context
    public Context context = null;

    /**
     * Declared as the empty RenderHost interface, but onFinished casts it to
     * ShareInstallCallbacks, so any other implementation fails there with a ClassCastException.
     */
    public final RenderHost host;
    /**
     * Receiver of the rendering result
     */
    public interface RenderHost {
    }

    /**
     * Remote callback whose onFinished runs the whole end of a render: release the service, map
     * the result, unbind, store the path and report to the activity.
     */
    public final IDirectOfficeCallback.Stub callback = new IDirectOfficeCallback.Stub() {
        @Override
        public void onFinished(String outputPath, String format, int result, String errorMsg) {
            // Starts as RESULT_CANCELED, so any service result other than 0 or 4 keeps that value
            // and ends with the job-cancelled message.
            int resultCode = Activity.RESULT_CANCELED;
            Timber.d("DirectOfficeService Callback result = %s", result);
            FirebaseCrashlytics.getInstance().log("DirectOfficeService Callback result = " + result);
            // release() is attempted before the result is mapped, so a RemoteException only adds
            // an Error analytics event and the result is still processed.
            if (service != null) {
                try {
                    service.release();
                } catch (RemoteException re) {
                    analytics.logEventWithParam("do_rendering", "result", "Error");
                    FirebaseCrashlytics.getInstance().log("DirectOfficeServiceCallBack RemoteException");
                    Timber.e("DirectOfficeServiceCallBack RemoteException");
                }
            }

            // Example: result 0 logs Success and gives RESULT_OK; result 4 logs errorMsg and
            // copies 4 into resultCode; result 2 logs errorMsg and leaves RESULT_CANCELED.
            switch (result) {
                case 0:
                    analytics.logEventWithParam("do_rendering", "result", "Success");
                    resultCode = Activity.RESULT_OK;
                    break;
                case 4:
                    analytics.logEventWithParam("do_rendering", "result", errorMsg);
                    resultCode = 4;
                    break;
                default:
                    analytics.logEventWithParam("do_rendering", "result", errorMsg);
                    break;
            }

            // Release the service once it has been used
            if (bound) {
                // Cleared before unbinding, so a repeated onFinished skips the unbind.
                bound = false;
                context.unbindService(serviceConnection);
            }

            // Written on every outcome, so outputPath always reflects the last callback whatever
            // its result.
            DirectOfficeClient.this.outputPath = outputPath;

            // Every outcome below is reported to this activity, reached through the cast host.
            ShareToPrintActivity activity = ((ShareInstallCallbacks) host).activity;
            activity.mCrashlytics.log("onPostRendering() resultCode = " + resultCode);
            // Order of checks: RESULT_OK prints, RESULT_CANCELED gives the job-cancelled message,
            // 4 logs RESULT_INCOMPATIBLE_FILE and gives the renderer-cancel message, and any other
            // code gives the generic rendering error.
            if (resultCode != Activity.RESULT_OK) {
                if (resultCode != Activity.RESULT_CANCELED) {
                    if (resultCode != 4) {
                        activity.finishError(activity.getString(R.string.calnolin_office_renderering_error));
                    } else {
                        activity.mCrashlytics.log("RESULT_INCOMPATIBLE_FILE");
                        activity.finishError(activity.getString(R.string.calnolin_office_renderer_cancel));
                    }
                } else {
                    activity.mCrashlytics.log("RESULT_CANCELED");
                    activity.finishError(activity.getString(R.string.calnolin_job_cancelled));
                }
            } else {
                // On success the file is accepted only if the activity's renderer is set, its
                // stored path is non-null and the file exists; each failed check logs and finishes
                // with the rendering error.
                DirectOfficeClient renderer = activity.mOfficeRender;
                if (renderer != null) {
                    String renderedPath = renderer.outputPath;
                    if (renderedPath != null) {
                        File file = new File(renderedPath);
                        if (file.exists()) {
                            activity.mWorkFile = file;
                            activity.printDocument();
                        } else {
                            activity.mCrashlytics.log("The output file " + file.getAbsolutePath() + " does not exist");
                            Timber.d("The output file " + file.getAbsolutePath() + " does not exist");
                            activity.finishError(activity.getString(R.string.calnolin_office_renderering_error));
                        }
                    } else {
                        activity.mCrashlytics.log("uri is null");
                        Timber.d("uri is null");
                        activity.finishError(activity.getString(R.string.calnolin_office_renderering_error));
                    }
                } else {
                    activity.mCrashlytics.log("OfficeTffRenderer is null");
                    Timber.d("OfficeTffRenderer is null");
                    activity.finishError(activity.getString(R.string.calnolin_office_renderering_error));
                }
            }
        }
    };

    public final Analytics analytics;
    public final String sourceUri;

    /**
     * Binding starts at once, but service stays null until onServiceConnected runs, so work that
     * needs it waits in pendingTasks or checks bound.
     */
    public DirectOfficeClient(Context context, Uri sourceUri, ShareInstallCallbacks toRender) {
        this.context = context;

        FirebaseCrashlytics.getInstance().log("Call DirectOffice Service to convert Office files or TIFF to PDF or PNG");
        final Intent bindIntent = new Intent();
        // Explicit component, so the bind targets exactly that service class in that package.
        bindIntent.setComponent(new ComponentName("org.calnolin.printplugin","org.calnolin.printplugin.DirectOfficeService"));
        serviceConnection = new DirectOfficeServiceConnection(this);
        // BIND_AUTO_CREATE creates the service if it is not already running.
        context.bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);

        this.analytics = Analytics.getInstance(context);
        // sourceUri must be non-null because toString() is called on it; only its string form is
        // kept.
        this.sourceUri = sourceUri.toString();
        host = toRender;
    }
}
