/*
 * Handles a printer-capabilities request in the background by reading the printer address from the
 * request extras, looking up printer info for it and building a reply intent. A successful lookup
 * replies with the capabilities bundle plus the printer URI under a return-capabilities action;
 * otherwise an error intent is built around an empty bundle. Either way, a non-empty address is
 * echoed back.
 */
package org.calnolin.printservice.tasks;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import org.calnolin.common.PrinterInfo;
import org.calnolin.common.ServiceMessage;
import org.calnolin.jni.WprintJni;
import org.calnolin.printservice.WprintService;

public class GetPrinterCapabilitiesTask extends AbstractPrinterInfoTask {

    public GetPrinterCapabilitiesTask(ServiceMessage serviceMessage, WprintService service, WprintJni jni) {
        super(serviceMessage, service, jni);
    }

    @Override
    protected Intent doInBackground(Void... voids) {
        String printerAddress = null;
        // Extras may be absent, which leaves the address null, but the lookup below is still
        // attempted with it.
        if (extras != null)
            printerAddress = extras.getString("printer-address");

        PrinterInfo printerInfo = getPrinterInfo(printerAddress, extras);

        Intent resultIntent = null;
        Bundle result = null;
        if (printerInfo != null && printerInfo.getErrorResult() == null) {
            resultIntent = new Intent().setAction("org.androidprinting.intent.ACTION_RETURN_PRINT_CAPABILITIES");
            result = printerInfo.getPrinterCaps().getPrinterCapabilities();
            result.putParcelable("printer-uri", printerInfo.getUri());
        } else {
            result = new Bundle();
            resultIntent = createErrorReturnIntent(printerInfo != null ? printerInfo.getErrorResult() : null);
        }
        if (!TextUtils.isEmpty(printerAddress)) {
            result.putString("printer-address", printerAddress);
        }
        resultIntent.putExtras(result);
        return resultIntent;
    }
}
