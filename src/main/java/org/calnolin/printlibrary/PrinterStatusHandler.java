/*
 * Turns intents delivered as messages into status callbacks on the tracker. A status reply yields
 * the status string and blocked reasons, and a print-error reply yields an unavailable call.
 */
package org.calnolin.printlibrary;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

class PrinterStatusHandler extends Handler {
    final CalnolinCore.PrinterStatusTracker tracker;

    PrinterStatusHandler(CalnolinCore.PrinterStatusTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void handleMessage(Message msg) {
        // Drops the message when the tracker has no listener or the message carries no Intent;
        // intents with any other action are ignored as well.
        if (tracker.listener != null && msg != null && msg.obj instanceof Intent) {
            Intent data = (Intent) msg.obj;
            if (TextUtils.equals(data.getAction(), "org.androidprinting.intent.ACTION_RETURN_GET_PRINTER_STATUS")) {
                String printerStatus = data.getStringExtra("printer-status");
                String[] reasons = data.getStringArrayExtra("print-job-blocked-info");
                // A missing array and an empty array both become an empty list, so the callback
                // never receives null reasons.
                List<String> blockedReasonList = reasons != null && reasons.length != 0 ? Arrays.asList(reasons) : Collections.emptyList();

                tracker.statusCallback.onPrinterStatusAvailable(printerStatus, blockedReasonList);


            } else if (TextUtils.equals(data.getAction(), "org.androidprinting.intent.ACTION_RETURN_PRINT_ERROR")) {
                tracker.statusCallback.onPrinterStatusUnavailable();
            }
        }
    }
}
