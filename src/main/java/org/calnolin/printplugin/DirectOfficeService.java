/*
 * Bound service whose RenderService stub runs DirectOfficeRender on an input file and reports
 * completion through the caller's RenderCallback. The renderer reference lives in the stub, so
 * cancel reaches the most recently started render, stops it and stops the service. stopService
 * only stops the service. RenderCallbackAdapter forwards the renderer's finish event across the
 * binder.
 */
package org.calnolin.printplugin;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.qualcomm.OfficeRenderer.DirectOfficeRender;
import com.qualcomm.OfficeRenderer.sdkapi.RenderListener;

import timber.log.Timber;

import render.RenderCallback;
import render.RenderService;

public class DirectOfficeService extends Service {

    public RenderCallback callback;

    public final RenderService.Stub binder = new RenderService.Stub() {
        public DirectOfficeRender renderer;

        @Override
        public void startRender(final String inputFileName, final RenderCallback callback) {
            // The callback is also kept on the service; each render's adapter captures the one
            // current when it starts, so a later startRender does not redirect an earlier result.
            DirectOfficeService.this.callback = callback;
            // The service field must already hold the new callback here, because the adapter
            // copies it in its field initializer.
            this.renderer = new DirectOfficeRender(DirectOfficeService.this, inputFileName, new RenderCallbackAdapter());
            Timber.d("DirectOffice rendering starts");
            this.renderer.start();
        }

        @Override
        public void cancel() {
            if (renderer != null) {
                renderer.jobCancel();
            }
            // The service stops even when no render was ever started.
            stopSelf();
        }

        @Override
        public void stopService() {
            stopSelf();
        }
    };

    public final class RenderCallbackAdapter implements RenderListener
    {
        private final RenderCallback callback = DirectOfficeService.this.callback;

        @Override
        public void onFinished(final String inputFileName, final String outputFileName, final int renderStatus, final String message)
        {
            final RenderCallback callback = this.callback;

            // With a null callback the result is dropped silently.
            if (callback != null) {
                try {
                    callback.onFinished(inputFileName, outputFileName, renderStatus, message);
                } catch (final RemoteException e) {
                    // A remote failure, such as the calling process having died, is only logged.
                    Timber.e("DirectOffice callback error");
                }
            }
        }
    }

    @Override
    public final IBinder onBind(final Intent intent) {
        return this.binder;
    }

    @Override
    public final int onStartCommand(final Intent intent, final int flags, final int startId) {
        // START_STICKY asks the system to recreate the service after it is killed. The intent,
        // which may then be null, is not read.
        return START_STICKY;
    }
}
