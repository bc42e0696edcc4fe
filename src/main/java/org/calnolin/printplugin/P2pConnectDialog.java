package org.calnolin.printplugin;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.p2p.WifiP2pDevice;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.calnolin.printlibrary.CalnolinCore;

import timber.log.Timber;

/**
 * Manages the "Calnolin P2P Connect Dialog".
 *
 */
final class P2pConnectDialog {

    /**
     * Map of Error Codes to the appropriate String Resource id to display.
     */
    private static final Map<Integer, Integer> ERROR_MESSAGES = new HashMap<Integer, Integer>() {
        {
            // Keys are failure reason codes as received by P2pConnectionHandler.onFailure. Any
            // other code maps to the internal error message.
            put(2, R.string.calnolin_wifi_direct_connection_p2p_unsupported);
            put(1, R.string.calnolin_wifi_direct_connection_printerbusy);
            put(6, R.string.calnolin_p2p_calnolin_unsupported);
            put(7, R.string.calnolin_p2p_query_failed);
        }
    };
    /**
     * Context in which this class is created.
     */
    Context context;
    /**
     * Calnolin Core object.
     */
    private CalnolinCore core;
    /**
     * Device that this dialog is for.
     */
    WifiP2pDevice device;
    /**
     * P2P Connection Dialog.
     */
    AlertDialog dialog;
    /**
     * Progress Bar featured in the dialog.
     */
    private ProgressBar progressBar;
    /**
     * Check box to choose whether the P2P connection should stay open after the File Share job
     * has completed.
     */
    CheckBox stayConnectedBox;
    /**
     * Button that users click to initiate a connection.
     */
    Button connectButton;
    /**
     * Message describing the state of the dialog.
     */
    TextView messageView;

    P2pConnectDialog(Context context, CalnolinCore core, WifiP2pDevice device) {
        this.context = context;
        this.core = core;
        this.device = device;

        // device must be non-null with a name, since the title is built from it here.
        final String title = this.context.getString(R.string.calnolin_p2p_title_connect, this.device.deviceName);

        final View dialogPanel = LayoutInflater.from(this.context).inflate(R.layout.p2p_connect_dialog, null);

        dialog = new AlertDialog.Builder(this.context)
                .setView(dialogPanel)
                .setTitle(title)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                // So setPositiveButton does NOT autodismiss and we can do custom handling of onClick.
                .setPositiveButton(R.string.calnolin_connect, null)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Timber.d("cancelling connection");
                        // Any cancel, from the button or from back, cancels the pending connection
                        // in the core.
                        P2pConnectDialog.this.core.cancelP2pConnection();
                    }
                })
                .create();

        // The window type has to be set before show() for it to apply.
        CalnolinApplication.setOverlayWindowType(this.context, dialog.getWindow());
        // Outside touches are disabled, so a cancel can come only from the button or from back.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        progressBar = (ProgressBar) dialogPanel.findViewById(R.id.progressBar);
        stayConnectedBox = (CheckBox) dialogPanel.findViewById(R.id.p2pStayConnected);
        // The positive button exists only after show(). Its listener is replaced so a click does
        // not dismiss the dialog.
        connectButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The second argument is the inverse of the "stay connected" checkbox.
                P2pConnectDialog.this.core.initiateP2pConnection(P2pConnectDialog.this.device.deviceAddress,
                        !stayConnectedBox.isChecked());
                setBusy(true);
                messageView.setText(R.string.calnolin_wifi_direct_connection_prompt);
                dialog.setTitle(P2pConnectDialog.this.context.getString(R.string.calnolin_p2p_title_connecting,
                        P2pConnectDialog.this.device.deviceName));
            }
        });
        messageView = (TextView) dialogPanel.findViewById(R.id.P2pMessage);
    }

    /**
     * @param errorCode Error code to look up.
     * @return String Resource id. If errorCode cannot be found, returns internal error.
     */
    public static int getErrorMessageRes(int errorCode) {
        // Falls back to the internal error string for codes that are not in the map.
        Integer res = ERROR_MESSAGES.get(errorCode);

        if (res != null) {
            return res;
        }

        return R.string.calnolin_wifi_direct_connection_internalerror;
    }

    /**
     * Initiates the system to be "Busy" by hiding some of the dialog options.
     * Set the parameter to false at the end of the activity to show the UI views again.
     *
     * @param isBusy whether the UI should show the status as busy or not.
     */
    final void setBusy(boolean isBusy) {
        // While busy, the connect button and checkbox are disabled. INVISIBLE keeps the progress
        // bar's layout space when idle.
        if (isBusy) {
            progressBar.setVisibility(View.VISIBLE);
            connectButton.setEnabled(false);
            stayConnectedBox.setEnabled(false);
        } else {
            progressBar.setVisibility(View.INVISIBLE);
            connectButton.setEnabled(true);
            stayConnectedBox.setEnabled(true);
        }
    }

    /**
     * Updates the dialog when the state of a P2P device has changed.
     *
     * @param newState 1 when the device is available, 2 when its capabilities are being fetched.
     */
    public void onStateChanged(int newState) {
        // State 1 restores the initial connect state. State 2 shows fetching and keeps the
        // controls locked.
        switch (newState) {
            case 1:
                messageView.setText(R.string.calnolin_printer_message_available);
                dialog.setTitle(context.getString(R.string.calnolin_p2p_title_connect, device.deviceName));
                setBusy(false);
                connectButton.setText(R.string.calnolin_connect);
                break;

            case 2:
                messageView.setText(R.string.calnolin_printer_message_fetching);
                setBusy(true);
                dialog.setTitle(context.getString(R.string.calnolin_p2p_title_connected, device.deviceName));
                break;

            default:
                // We don't care about other states.
                break;
        }
    }
}
