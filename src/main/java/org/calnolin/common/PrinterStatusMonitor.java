package org.calnolin.common;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Arrays;

import org.calnolin.jni.WprintJni;
import org.calnolin.printservice.WprintService;

import timber.log.Timber;

/**
 * Watches one printer for its clients. The native library polls the printer while there are
 * clients and calls updateStatus; each status goes to every client as
 * ACTION_RETURN_GET_PRINTER_STATUS, and a change of the printer's media as
 * ACTION_RETURN_GET_PRINTER_CAPS. A client that joins gets the last status at once.
 */
public class PrinterStatusMonitor {
    private static final String[] MEDIA_KEYS = {"media-size-name", "ready-media-sizes",
            "media-size-input-tray", "media-default", "input-tray", "media-type-input-tray"};

    private final WprintJni jni;
    private final String address;
    private final long nativeHandle;
    private final ArrayList<Messenger> clients = new ArrayList<>();
    private Bundle lastStatus;
    private Bundle lastMedia;

    public PrinterStatusMonitor(WprintService service, WprintJni jni, String address, long nativeHandle) {
        this.jni = jni;
        this.address = address;
        this.nativeHandle = nativeHandle;
    }

    public void addClient(Messenger client) {
        boolean first;
        Bundle status;
        synchronized (clients) {
            if (clients.contains(client)) {
                return;
            }
            first = clients.isEmpty();
            clients.add(client);
            status = lastStatus;
        }
        if (status != null) {
            send(client, statusIntent(status));
        }
        if (first && nativeHandle != 0) {
            jni.callNativeMonitorStatusStart(nativeHandle, this);
        }
    }

    /**
     * True when no client is left; monitoring has then stopped.
     */
    public boolean removeClient(Messenger client) {
        synchronized (clients) {
            clients.remove(client);
            if (!clients.isEmpty()) {
                return false;
            }
        }
        if (nativeHandle != 0) {
            jni.callNativeMonitorStatusStop(nativeHandle);
        }
        return true;
    }

    public void updateStatus(StatusParams status) {
        if (status == null) {
            return;
        }
        Bundle bundle = status.getStatusBundle();
        Bundle media = null;
        if (bundle.containsKey("media-default")) {
            media = new Bundle();
            for (String key : MEDIA_KEYS) {
                Object value = bundle.get(key);
                if (value instanceof int[]) {
                    media.putIntArray(key, (int[]) value);
                } else if (value instanceof String[]) {
                    media.putStringArray(key, (String[]) value);
                } else if (value instanceof String) {
                    media.putString(key, (String) value);
                }
            }
        }
        ArrayList<Messenger> targets;
        boolean mediaChanged;
        synchronized (clients) {
            lastStatus = bundle;
            mediaChanged = media != null && !sameMedia(media, lastMedia);
            if (mediaChanged) {
                lastMedia = media;
            }
            targets = new ArrayList<>(clients);
        }
        for (Messenger client : targets) {
            send(client, statusIntent(bundle));
            if (mediaChanged) {
                send(client, new Intent("org.androidprinting.intent.ACTION_RETURN_GET_PRINTER_CAPS")
                        .putExtras(media).putExtra("printer-address", address));
            }
        }
    }

    private static boolean sameMedia(Bundle a, Bundle b) {
        if (b == null) {
            return false;
        }
        for (String key : MEDIA_KEYS) {
            Object x = a.get(key);
            Object y = b.get(key);
            boolean same = x instanceof int[] && y instanceof int[] ? Arrays.equals((int[]) x, (int[]) y)
                    : x instanceof Object[] && y instanceof Object[] ? Arrays.equals((Object[]) x, (Object[]) y)
                    : x == null ? y == null : x.equals(y);
            if (!same) {
                return false;
            }
        }
        return true;
    }

    private Intent statusIntent(Bundle status) {
        return new Intent("org.androidprinting.intent.ACTION_RETURN_GET_PRINTER_STATUS")
                .putExtras(status).putExtra("printer-address", address);
    }

    private static void send(Messenger client, Intent intent) {
        try {
            client.send(Message.obtain(null, 0, intent));
        } catch (RemoteException e) {
            Timber.w(e, "Cannot send printer status");
        }
    }
}
