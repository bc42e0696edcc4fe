package org.calnolin.printplugin;

import android.app.AlertDialog;
import android.content.Context;
import android.net.wifi.p2p.WifiP2pDevice;
import android.text.TextUtils;
import android.widget.Toast;

import org.calnolin.printlibrary.CalnolinCore;
import org.calnolin.printlibrary.P2pConnectionListener;

import timber.log.Timber;

/**
 * Calnolin Core calls a method in this class when it determines that a P2P connection is necessary
 * in order to perform a task. Calling code creates this object, giving it a Context from which to
 * show dialogs, and a CalnolinCore object through which to call core P2P methods.
 */
final class P2pConnectionHandler implements P2pConnectionListener {
    /**
     * Context in which this handler is being called.
     */
    private final Context context;
    /**
     * Reference to the application's CalnolinCore object.
     */
    private final CalnolinCore core;
    /**
     * A dialog enabling users to initiate a P2P connection.
     */
    private P2pConnectDialog connectDialog;
    /**
     * The failure dialog displayed when a P2P connection is considered impossible.
     */
    private AlertDialog failureDialog;

    P2pConnectionHandler(Context context, CalnolinCore core) {
        this.context = context;
        this.core = core;
    }

    @Override
    public void onCancelConnectRequest() {
        Timber.d("onCancelConnectRequest");
        dismissDialogs();
    }

    @Override
    public void onConnectionAvailable() {
        Timber.d("onConnectionAvailable");
    }

    @Override
    public void onDisconnect() {
        Timber.d("onDisconnect");
        dismissDialogs();
    }

    @Override
    public void onFailure(WifiP2pDevice device, int reason) {
        Timber.d("onFailure with reason %s", reason);

        // Reason 5 only closes the dialogs, with no message.
        if (reason == 5) {
            Timber.d("onPrinterNotFound");
            dismissDialogs();
        } else if (reason == 4) {
            // Another P2P job is in progress.
            Timber.d("onOtherP2pJobInProgress");
            dismissDialogs();

            // When overlay permission is still needed, dialogs are replaced by toasts.
            if (CalnolinApplication.shouldRequestOverlay(context)) {
                Toast.makeText(context, R.string.calnolin_printer_message_already_connected, Toast.LENGTH_LONG).show();
            } else {
                // Kept in a field so dismissDialogs can close it on the next event.
                failureDialog =
                        new AlertDialog.Builder(context)
                                .setTitle(R.string.calnolin_printer_already_connected)
                                .setMessage(R.string.calnolin_printer_message_already_connected)
                                .setPositiveButton(android.R.string.ok, null)
                                .create();
                CalnolinApplication.setOverlayWindowType(context, failureDialog.getWindow());
                failureDialog.show();
            }
        } else {  // A legitimate error in connecting to the printer has occurred.
            if (CalnolinApplication.shouldRequestOverlay(context)) {
                Toast.makeText(context, P2pConnectDialog.getErrorMessageRes(reason), Toast.LENGTH_LONG).show();
            } else {
                // An existing dialog is reused to show the failure. Otherwise a new one is created
                // for this device.
                if (connectDialog == null) {
                    connectDialog = new P2pConnectDialog(context, core, device);
                }

                connectDialog.connectButton.setText(R.string.calnolin_retry);
                connectDialog.setBusy(false);
                if (connectDialog.device != null) {
                    connectDialog
                            .dialog
                            .setTitle(connectDialog
                                    .context
                                    .getString(R.string.calnolin_p2p_title_failed, connectDialog.device.deviceName));
                }
                // For reasons 6 and 7, retry and the checkbox stay disabled, so the user can only
                // cancel.
                if (reason == 6
                        || reason == 7) {
                    connectDialog.connectButton.setEnabled(false);
                    connectDialog.stayConnectedBox.setEnabled(false);
                }
                connectDialog.messageView.setText(P2pConnectDialog.getErrorMessageRes(reason));
            }
        }
    }

    @Override
    public void onQueryingPrinter(WifiP2pDevice device) {
        Timber.d("onQueryingPrinter for %s", device);

        // Ignored while overlay permission is needed or when the device has no name.
        if (!CalnolinApplication.shouldRequestOverlay(context) && isDeviceValid(device)) {

            if (connectDialog == null) {
                connectDialog = new P2pConnectDialog(context, core, device);
            }

            connectDialog.onStateChanged(2);
        }
    }

    @Override
    public void onRequestConnect(WifiP2pDevice device) {
        Timber.d("onRequestConnect for %s", device);

        if (CalnolinApplication.shouldRequestOverlay(context)) {
            Toast.makeText(context, R.string.need_permission_toast, Toast.LENGTH_LONG).show();
        } else {
            if (isDeviceValid(device)) {
                // A new connect request always replaces any previous dialog with a fresh one.
                dismissDialogs();
                connectDialog = new P2pConnectDialog(context, core, device);
                connectDialog.onStateChanged(1);
            }
        }
    }

    /**
     * Dismisses the dialogs produced by this class.
     */
    private void dismissDialogs() {
        if (connectDialog != null) {
            P2pConnectDialog connectDialog = this.connectDialog;
            if (connectDialog.dialog != null && connectDialog.dialog.isShowing()) {
                connectDialog.dialog.dismiss();
            }

            // Cleared so the next event creates a new dialog instead of reusing a dismissed one.
            this.connectDialog = null;
        }

        if (failureDialog != null) {
            failureDialog.dismiss();
            failureDialog = null;
        }
    }

    /**
     * Checks the validity of a device; all P2P calls contain a device object, though only the
     * {@link WifiP2pDevice#deviceName deviceName} is displayed here, so that is what must be
     * "valid". If the device name is not present, the dialogs will be dismissed as we lack data
     * to display.
     *
     * @param device The device in question.
     * @return True if the device includes the name; false otherwise.
     */
    private boolean isDeviceValid(WifiP2pDevice device) {
        // It's conceivable that we can get here and just not have a device object.
        // No point in continuing in this case.
        if (device != null && !TextUtils.isEmpty(device.deviceName)) {
            return true;
        }

        // As a side effect, an invalid device closes any open dialogs.
        dismissDialogs();
        return false;
    }
}
