/*
 * Shows a dialog with the cloud_auth_activity layout and stays until a close_key local broadcast
 * arrives. The receiver then unregisters itself and finishes the activity. onDestroy unregisters
 * again, which finds nothing left after the broadcast path, and dismisses the dialog so its window
 * is not leaked.
 */
package org.calnolin.printplugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import timber.log.Timber;

public class CloudAuthActivity extends AppCompatActivity {

    public AlertDialog dialog;

    private BroadcastReceiver receiver;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Timber.d("received closing broadcast");
                broadcastManager.unregisterReceiver(this);
                finish();
            }
        };

        // Registered in onCreate and removed either by the receiver itself or in onDestroy.
        broadcastManager.registerReceiver(receiver, new IntentFilter("close_key"));

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(R.layout.cloud_auth_activity);
        dialog = builder.show();
        // Only outside touches are blocked; the back key can still cancel the dialog.
        dialog.setCanceledOnTouchOutside(false);
    }

    @Override
    public final void onDestroy() {
        if (receiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        }

        if (dialog != null) {
            // Dismissed before super.onDestroy, while the activity window still exists.
            dialog.dismiss();
        }

        super.onDestroy();
    }
}
