/*
 * Base for background tasks that answer a service message. The constructor keeps the message's
 * Intent and extras only when its obj is an Intent, and holds the service weakly. Subclasses
 * produce a result Intent, and onPostExecute sends it back through the message's messenger before
 * signalling the job handler. The service-backed helpers return null once the service has been
 * collected.
 */
package org.calnolin.printservice.tasks;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;

import java.lang.ref.WeakReference;

import org.calnolin.common.CoroutinesAsyncTask;
import org.calnolin.common.ServiceMessage;
import org.calnolin.jni.PdfRender;
import org.calnolin.printservice.WprintService;

public abstract class AbstractMessageTask extends CoroutinesAsyncTask<Void, String, Intent> {

    /**
     * Null when the message's obj was not an Intent; extras is then null too.
     */
    public final Intent intent;
    public final Bundle extras;
    public final ServiceMessage message;
    /**
     * Held weakly so a pending task does not keep the service alive; every service lookup goes
     * through getService.
     */
    public final WeakReference<WprintService> serviceRef;

    public AbstractMessageTask(ServiceMessage msg, WprintService service) {
        message = new ServiceMessage(msg.obtain());
        Intent msgIntent = null;
        Bundle msgExtras = null;
        if (message.getMessage().obj != null && message.getMessage().obj instanceof Intent) {
            msgIntent = (Intent) message.getMessage().obj;
            if (msgIntent != null) {
                msgExtras = msgIntent.getExtras();
            }
        }
        intent = msgIntent;
        extras = msgExtras;
        serviceRef = new WeakReference<>(service);
    }

    // Returns the service, or null if it is no longer available
    public final WprintService getService() {
        return serviceRef.get();
    }

    /**
     * A null or empty error is replaced by "failed-communication-error", so the returned intent
     * always carries a print-error extra.
     */
    public Intent createErrorReturnIntent(String error) {
        return new Intent()
                .setAction("org.androidprinting.intent.ACTION_RETURN_PRINT_ERROR")
                .putExtra(
                        "print-error",
                        TextUtils.isEmpty(error) ? "failed-communication-error" : error);
    }

    public WprintService.JobHandler getJobHandler() {
        WprintService service = getService();
        if (service == null) {
            return null;
        }
        return service.getJobHandler();
    }

    public PdfRender getPdfRender() {
        WprintService service = getService();
        if (service == null) {
            return null;
        }
        return service.getPdfRender();
    }

    /**
     * Skips the put when the intent is null or the name or value is empty, so empty extras are
     * never written.
     */
    public void putExtraData(Intent intent, String name, String value) {
        if (intent != null && !TextUtils.isEmpty(name) && !TextUtils.isEmpty(value)) {
            intent.putExtra(name, value);
        }
    }

    @Override
    public void onPostExecute(Intent result) {
        if (result != null) {
            // Echoes the original request's action so the receiver can match the reply to its
            // request.
            if (intent != null) {
                result.putExtra(
                        "request-action", intent.getAction());
            }
            if (message.getMessenger() != null) {
                try {
                    // A RemoteException here means the receiver is unreachable; the reply is
                    // dropped without retry.
                    message.getMessenger().send(Message.obtain(null, 0, result));
                } catch (RemoteException ignored) {
                }
            }
        }
        // The job handler is signalled even when result is null or there is no messenger, as long
        // as the service and handler still exist.
        Handler handler = getJobHandler();
        if (handler != null) {
            handler.sendEmptyMessage(19);
        }
    }
}
