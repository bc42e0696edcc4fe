/*
 * Receives Wi-Fi Direct steps from CalnolinCore through the P2pConnectionListener callbacks,
 * tracks the current device and whether a connection is pending, and drives notifications from
 * that state. onRequestConnect and onQueryingPrinter set connectedDevice and then hand off to
 * handleConnectionState. onConnectionAvailable and onDisconnect raise and cancel the ongoing
 * notification. The stay-connected preference is read when a connection is requested and is also
 * pushed to the core whenever it changes.
 */
package app.ui2;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.p2p.WifiP2pDevice;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import java.util.HashMap;

import org.calnolin.printlibrary.CalnolinCore;
import org.calnolin.printlibrary.P2pConnectionListener;
import org.calnolin.printplugin.ActivityAndroidPrintSettings;
import org.calnolin.printplugin.R;

import timber.log.Timber;

/**
 * Receives Wi-Fi Direct events from CalnolinCore, turns them into notifications and toasts, and
 * passes the stay-connected preference on to the core.
 */
public final class WifiDirectListener implements P2pConnectionListener, SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Reason codes with their own message. onFailure consults this map only for codes it has not
     * already handled, and any code missing from it falls back to the internal-error string.
     */
    public static final HashMap<Integer, Integer> errorMessages = new HashMap<Integer, Integer>() {{
        put(1, R.string.calnolin_wifi_direct_connection_printerbusy);
        put(2, R.string.calnolin_wifi_direct_connection_p2p_unsupported);
        put(6, R.string.calnolin_p2p_calnolin_unsupported);
        put(7, R.string.calnolin_p2p_query_failed);
    }};

    public final Context context;
    public final CalnolinCore calnolinCore;

    public WifiDirectListener connectedDeviceHolder;
    /**
     * Set by onRequestConnect, onQueryingPrinter and the fallback branch of onFailure. State 1 of
     * handleConnectionState reads its deviceAddress, so it must be set before that call.
     */
    public WifiP2pDevice connectedDevice;
    /**
     * Set on a printer query or an available connection, and cleared on a connect request or a
     * disconnect. onSharedPreferenceChanged uses it to decide whether to raise the ongoing
     * notification.
     */
    public boolean connectionPending;

    public WifiDirectListener(Context context, CalnolinCore calnolinCore) {
        this.context = context;
        this.calnolinCore = calnolinCore;
    }

    /**
     * Shows a connectivity notification.
     * 0: connected notification leading to the print settings,
     * 1: ongoing Wi-Fi Direct notification leading to the Wi-Fi settings.
     */
    public void showConnectionNotification(int notificationType) {
        Context context = this.context;

        String title = null;
        String message = null;
        Intent intent = null;
        int id = 0;
        boolean ongoing = false;
        // Type 0 posts under id 1005 and type 1 under id 1006, and only type 1 is ongoing.
        switch (notificationType) {
            case 0: {
                title = context.getString(R.string.calnolin_p2p_title_connected);
                message = context.getString(R.string.calnolin_go_to_setting);
                intent = new Intent(context, ActivityAndroidPrintSettings.class);
                id = 1005;
                break;
            }
            case 1: {
                title = context.getString(R.string.calnolin_wifi_direct_connection);
                message = context.getString(R.string.calnolin_wifi_direct_connection_setting);
                intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                id = 1006;
                ongoing = true;
                break;
            }
            default: //do nothing for everything else
        }

        // FLAG_UPDATE_CURRENT updates an existing matching PendingIntent instead of creating
        // another, and FLAG_IMMUTABLE stops the receiving side from altering the intent.
        PendingIntent pi = PendingIntent.getActivity(context, 0, intent,  PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationParams params = new NotificationParams();
        // onDisconnect cancels 1006 by this same id, so the two must stay in step.
        params.id = id;
        params.title = title;
        params.text = message;
        params.channelId = "channel_id_connectivity";
        params.contentIntent = pi;
        params.ongoing = ongoing;

        NotificationHelper.showNotification(context, new NotificationParams(params));
    }

    /**
     * Handles a connection step for the current device.
     * 1: connection requested, 2: printer being queried.
     */
    public void handleConnectionState(int state) {
        Context context = this.context;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The attempt counter persists across launches, and the connected notification shows only
        // when the count read here is 0 or 6. For example, a count of 5 shows nothing and stores
        // 6, and the next query reads 6, shows the notification and stores 7.
        int wifiDirectAttemptCount = prefs.getInt(context.getString(R.string.preference_key_wifi_direct_attempt_count), 0);
        Timber.d("wifiDirectAttemptCount: %d", wifiDirectAttemptCount);

        switch (state) {
            case 2: {
                connectionPending = true;
                if (wifiDirectAttemptCount == 0 || wifiDirectAttemptCount == 6) {
                    showConnectionNotification(0);
                }
                prefs.edit().putInt(context.getString(R.string.preference_key_wifi_direct_attempt_count), ++wifiDirectAttemptCount).apply();

                // With stay-connected on, the ongoing notification that leads to the Wi-Fi
                // settings is raised as well.
                boolean shouldKeep = prefs.getBoolean(context.getString(R.string.preference_key_stay_connected), false);
                if (shouldKeep) {
                    showConnectionNotification(1);
                }

                break;
            }
            case 1: {
                connectionPending = false;
                // The core is told to disconnect after use unless stay-connected is on. The
                // address comes from connectedDevice, which onRequestConnect sets just before this
                // call.
                boolean shouldDisconnect = !prefs.getBoolean(context.getString(R.string.preference_key_stay_connected), false);
                calnolinCore.initiateP2pConnection(connectedDevice.deviceAddress, shouldDisconnect);

                Toast.makeText(context, context.getString(R.string.calnolin_wifi_direct_connection_approval_short_message), Toast.LENGTH_LONG)
                    .show();
                break;
            }
            default: break;
        }
    }

    @Override
    public void onCancelConnectRequest() {
        Timber.d("onCancelConnectRequest");
    }

    @Override
    public void onConnectionAvailable() {
        connectionPending = true;
        showConnectionNotification(1);
    }

    @Override
    public void onDisconnect() {
        this.connectionPending = false;
        NotificationHelper.cancelNotification(context, 1006);
    }

    @Override
    public void onFailure(WifiP2pDevice device, int reason) {
        Timber.d("onFailure with reason %s", reason);

        Context context = this.context;
        // Reasons 8, 5 and 4 are handled before the map lookup: 8 shows a message naming the
        // device, 5 is only logged, and 4 shows an already-connected message.
        if (reason == 8) {
            String errorMessage = context.getString(R.string.secure_printing_not_supported, device.deviceName);
            Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
        } else if (reason == 5) {
            Timber.d("onPrinterNotFound");
        } else if (reason == 4) {
            Toast.makeText(context, context.getString(R.string.calnolin_wifi_direct_printer_already_connected_short_message), Toast.LENGTH_LONG).show();
        } else {
            // A code such as 3 is neither handled above nor in the map, so it gets the
            // internal-error message. Only this branch stores the device as connectedDevice.
            Integer errorMessage = errorMessages.get(reason);
            if (errorMessage == null) {
                errorMessage = R.string.calnolin_wifi_direct_connection_internalerror;
            }
            Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
            this.connectedDevice = device;
        }
    }

    @Override
    public void onQueryingPrinter(WifiP2pDevice device) {
        Timber.d("onQueryingPrinter for %s", device);
        // Devices that are null or have an empty name are ignored, which leaves connectedDevice
        // and the attempt counter untouched.
        if (device == null || TextUtils.isEmpty(device.deviceName)) return;
        this.connectedDevice = device;
        handleConnectionState(2);
    }

    @Override
    public void onRequestConnect(WifiP2pDevice device) {
        Timber.d("onRequestConnect for %s", device);
        if (device == null || TextUtils.isEmpty(device.deviceName)) return;
        this.connectedDevice = device;
        handleConnectionState(1);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        Context context = this.context;
        String preferenceKey = context.getString(R.string.preference_key_stay_connected);
        // Only the stay-connected key is acted on; changes to any other preference are ignored.
        if (TextUtils.equals(preferenceKey, key)) {
            boolean shouldDisconnect = !prefs.getBoolean(key, false);
            calnolinCore.setDisconnectP2pAfterUse(shouldDisconnect);

            // Turning stay-connected on while a connection is pending raises the ongoing
            // notification at once; turning it off does not remove an existing one.
            if (!shouldDisconnect && connectionPending) {
                showConnectionNotification(1);
            }
        }
    }
}
