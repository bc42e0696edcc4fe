package org.calnolin.printservice;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.print.PrinterId;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Binds to WPrintService on construction. Messages sent before the binding completes are queued
 * and replayed once it connects.
 */
public class WPrintServiceConnection implements AutoCloseable {

    static final String LOG_TAG = "WprintServiceConn";

    private final List<Request> mRequests = new ArrayList<Request>();

    private OnDisconnectListener mDisconnectListener;
    private boolean mClosed = false;
    private Context mContext;
    private ServiceConnection mServiceConnection;
    private Messenger mPrintService;

    private Map<Handler, OnResponseListener> mResponders =
            new HashMap<Handler, OnResponseListener>();

    /**
     * Implement this interface to get notified when a message arrives from the
     * print service.
     */
    public interface OnResponseListener {
        /**
         * Invoked when a response message is received from the print service in
         * a method call of the {@link WPrintServiceConnection} class.
         *
         * @param intent contains data which is the message object sent by the
         *               printer
         * @return true, if no more response listener is waiting for message
         *              from the print service, i.e. listener does not need to
         *              be called more, false otherwise
         */
        boolean onResponse(Intent intent);

        /**
         * Invoked when an error response message is received from the print
         * service; if the connection is closed or the message could not be
         * sent <em>at all</em>, a {@code null} message is passed to the
         * invocation.
         *
         * @param intent contains the error object or {@code null} if
         *               the message could not be sent
         */
        void onFailure(Intent intent);
    }

    /**
     * Implement this interface to get notified when the connection to the print
     * service is closed.
     */
    public interface OnDisconnectListener {
        void onDisconnect();
    }

    private class InternalServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The messenger is set before the queued requests are replayed, so each send goes
            // straight to the service instead of being queued again. Requests go out in the order
            // they were queued.
            synchronized (WPrintServiceConnection.this) {
                mPrintService = new Messenger(service);
                for (Request request : mRequests) {
                    request.dispatch();
                }
                mRequests.clear();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Once disconnected, later sends fail at once instead of queuing. There is no rebind.
            synchronized (WPrintServiceConnection.this) {
                mClosed = true;

                mPrintService = null;
            }

            if (mDisconnectListener != null) {
                mDisconnectListener.onDisconnect();
            }

            // Unbound here and cleared so a later close() does not try to unbind again.
            synchronized (WPrintServiceConnection.this) {
                if (mServiceConnection != null) {
                    mContext.unbindService(mServiceConnection);
                }
                mServiceConnection = null;
            }

            Log.w(LOG_TAG, "Service disconnected unexpectedly");
        }
    }

    public WPrintServiceConnection(Context context, OnDisconnectListener listener) {
        mContext = context;
        mDisconnectListener = listener;

        mServiceConnection = new InternalServiceConnection();

        // The explicit component means only WPrintService is bound.
        Intent intent = new Intent("org.androidprinting.intent.ACTION_GET_PRINT_SERVICE", null, mContext, WPrintService.class);
        mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    public WPrintServiceConnection(Context context) {
        this(context, null);
    }

    /**
     * Ask the supplied printer for providing information about the options it supports, like
     * supported page-sizes, qualities, colour profiles, etc.
     *
     * @param printerId the printer to ask for information, may be {@code null}
     * @param printerUri the address of the printer to ask for information
     * @param responseListener listener to be called with the information about the printer
     */
    public void getPrinterCapabilities(PrinterId printerId, String printerUri,
                                       OnResponseListener responseListener) {
        Intent intent = new Intent("org.androidprinting.intent.ACTION_GET_PRINT_OPTIONS")
                .putExtra("printer-address", printerUri);

        // The cache key is added only when a PrinterId is given. Without it, only the address is
        // sent.
        if (printerId != null) {
            intent.putExtra("capabilities-cache-key", printerId.getLocalId());
        }

        send(intent, responseListener);
    }

    /**
     * Clear discovered printer info cache.
     */
    public void clearPrinterInfoCache() {
        send("org.androidprinting.intent.ACTION_CLEAR_INFO_CACHE");
    }

    /**
     * Send the supplied message to the print service.
     *
     * @param message the action of the message to send
     */
    public synchronized void send(String message) {
        send(new Intent(message));
    }

    /**
     * Send the supplied message to the print service.
     *
     * @param intent the message to send
     */
    public synchronized void send(Intent intent) {
        // The cast picks the Messenger overload, because a bare null would match both send(Intent,
        // ...) overloads.
        send(intent, (Messenger) null);
    }

    /**
     * Send the supplied message to the print service, or queue it until the
     * service is connected.
     *
     * @param intent the message to send
     * @param messenger the messenger to reply to, may be {@code null}
     */
    public synchronized void send(Intent intent, Messenger messenger) {
        // Before the first connection, requests are queued. After close or disconnect they are
        // only logged, and no one is notified.
        if (mPrintService == null) {
            if (mClosed) {
                Log.w(LOG_TAG,
                        "Cannot send message " + intent.getAction() + " (no service)");
            } else {
                mRequests.add(new Request(intent, messenger));
            }

            return;
        }

        // The Intent travels as the message object with what = 0.
        Message message = Message.obtain(null, 0, intent);
        message.replyTo = messenger;
        try {
            mPrintService.send(message);
        } catch (RemoteException e) {
            Log.w(LOG_TAG, "Failed to send message " + intent.getAction(), e);
        }
    }

    /**
     * Send the supplied message to the print service.
     *
     * @param intent the message to send
     * @param responseListener a listener returning the result on the main thread
     */
    public synchronized void send(final Intent intent, final OnResponseListener responseListener) {
        // Without a listener, the message is sent with no reply target.
        if (responseListener == null) {
            send(intent);
            return;
        }

        // Listener requests always continue on the main thread, so the ServiceHandler below is
        // created on the main looper and every reply and onFailure call arrives there.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(mContext.getMainLooper()).post(new Runnable() {
                @Override public void run() {
                    WPrintServiceConnection.this.send(intent, responseListener);
                }
            });
            return;
        }

        if (mPrintService == null) {
            if (mClosed) {
                Log.w(LOG_TAG,
                        "Cannot send message " + intent.getAction() + " (no service)");
                // A closed connection reports failure with a null intent, as OnResponseListener
                // describes.
                responseListener.onFailure(null);
            } else {
                mRequests.add(new Request(intent, responseListener));
            }

            return;
        }

        Message message = Message.obtain(null, 0, intent);

        // Each listener request gets its own handler, and that handler is the key in mResponders;
        // this is how a reply is matched to its listener.
        Handler handler = new ServiceHandler(this);
        mResponders.put(handler, responseListener);
        message.replyTo = new Messenger(handler);

        try {
            mPrintService.send(message);
        } catch (RemoteException e) {
            Log.w(LOG_TAG, "Couldn't send message", e);
            responseListener.onFailure(null);
            // The responder is dropped so the failed request leaves nothing registered.
            mResponders.remove(handler);
        }
    }

    /**
     * Closes the connection to the print service.
     */
    @Override
    public void close() {
        // Repeated calls are harmless because mServiceConnection is nulled. Queued requests and
        // waiting listeners are discarded without any callback.
        synchronized (this) {
            if (mServiceConnection != null) {
                Log.d(LOG_TAG, "Unbinding service");

                try {
                    mContext.unbindService(mServiceConnection);
                } catch (IllegalArgumentException ex) {
                    Log.e(LOG_TAG, "error while unbinding from wprint", ex);
                }

                mServiceConnection = null;

                mRequests.clear();
                mResponders.clear();
            }
            // Set even when already disconnected, so later sends are rejected.
            mPrintService = null;
            mClosed = true;
        }
    }

    /**
     * Removes response listener from internal waiting list, listener wont be
     * notified anymore about events/responses coming from print service.
     *
     * Should be called if {@link OnResponseListener#onResponse(Intent)} returned
     * false and no more responses are needed.
     *
     * @param listener A reference to previously used listener.
     */
    public synchronized void remove(OnResponseListener listener) {
        Iterator<Map.Entry<Handler, OnResponseListener>> responderIterator = mResponders.entrySet().iterator();

        while (responderIterator.hasNext()) {
            Map.Entry<Handler, OnResponseListener> entry = responderIterator.next();
            // Matches by identity, so every entry for a listener used in several requests is
            // removed.
            if (listener == entry.getValue()) {
                responderIterator.remove();
            }
        }
    }

    /**
     * Holds either a listener or a reply messenger, and dispatch() replays through the matching
     * send overload.
     */
    private class Request {
        final Intent request;
        final OnResponseListener responseListener;
        final Messenger responseMessenger;

        public Request(Intent request, OnResponseListener responseListener) {
            this.request = request;
            this.responseListener = responseListener;
            this.responseMessenger = null;
        }

        public Request(Intent request, Messenger responseMessenger) {
            this.request = request;
            this.responseListener = null;
            this.responseMessenger = responseMessenger;
        }

        public void dispatch() {
            if (responseListener != null) {
                send(request, responseListener);
            } else {
                send(request, responseMessenger);
            }
        }
    }

    private static class ServiceHandler extends Handler {
        /**
         * Held weakly so a pending reply handler does not keep the connection alive; replies that
         * arrive after it is collected are dropped.
         */
        final WeakReference<WPrintServiceConnection> mConnectionRef;

        ServiceHandler(WPrintServiceConnection serviceConnection) {
            mConnectionRef = new WeakReference<WPrintServiceConnection>(serviceConnection);
        }

        @Override
        public void handleMessage(Message msg) {
            WPrintServiceConnection conn = mConnectionRef.get();
            if (conn == null || msg == null || !(msg.obj instanceof Intent)) {
                return;
            }

            Intent intent = (Intent) msg.obj;
            synchronized (conn) {
                OnResponseListener responder = conn.mResponders.get(this);
                // No responder means the entry was removed by remove(), close(), a failed send or
                // an earlier onResponse returning true, so late replies are ignored.
                if (responder == null) {
                    return;
                }

                // An error reply goes to onFailure but leaves the responder registered, so further
                // replies still reach the same listener.
                if ("org.androidprinting.intent.ACTION_RETURN_PRINT_ERROR".equals(intent.getAction())) {
                    responder.onFailure(intent);
                } else if (responder.onResponse(intent)) {
                    conn.mResponders.remove(this);
                }
            }
        }
    }
}
