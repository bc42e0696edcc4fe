/*
 * Receives the print-capabilities reply for CalnolinPrinterInfoActivity and shows the printer's
 * media trays. Only replies with the ACTION_RETURN_PRINT_CAPABILITIES action are read. Their
 * input-tray and media-size-input-tray lists go into a CalnolinPrinterInfo, keyed by an address
 * rebuilt from printer-uri, which bindMediaTrays shows on the activity. Failures are only logged.
 */
package app.ui2;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;

import org.calnolin.common.PrintServiceUtil;
import org.calnolin.printlibrary.CalnolinPrinterInfo;
import org.calnolin.printplugin.CalnolinPrinterInfoActivity;
import org.calnolin.printservice.Wprint;

import timber.log.Timber;

public final class PrinterCapabilitiesListener implements Wprint.OnResponseListener {

    public final CalnolinPrinterInfoActivity activity;

    public PrinterCapabilitiesListener(CalnolinPrinterInfoActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onFailure(Intent intent) {
        Timber.w("Failed to get printer capabilities while printer tracking");
    }

    @Override
    public final boolean onResponse(Intent intent) {
        if (TextUtils.equals(intent.getAction(), "org.androidprinting.intent.ACTION_RETURN_PRINT_CAPABILITIES")) {
            Bundle extras = intent.getExtras();
            // Despite the variable name, this is the input-tray list, and it becomes the media
            // tray list of the built info.
            ArrayList<String> capabilities = extras.getStringArrayList("input-tray");
            ArrayList<String> imageSize = extras.getStringArrayList("media-size-input-tray");
            Uri printerUri = extras.getParcelable("printer-uri");
            int port = PrintServiceUtil.getPort(printerUri.getAuthority());
            String ip = PrintServiceUtil.getIp(printerUri.getAuthority());
            // A non-negative port stays in the address: host h, port 631 and path /ipp/print give
            // h:631/ipp/print, while a negative port gives h/ipp/print.
            if (port >= 0) {
                ip += ":" + port + printerUri.getPath();
            } else {
                ip = new StringBuilder(ip).append(printerUri.getPath()).toString();
            }
            CalnolinPrinterInfo info = new org.calnolin.printlibrary.CalnolinPrinterInfo.Builder(ip).setMediaTray(capabilities).setMediaSizeInTray(imageSize).build();
            CalnolinPrinterInfoActivity.bindMediaTrays(activity, info);
        }
        // True is returned for every intent, whether or not its action matched.
        return true;
    }
}
