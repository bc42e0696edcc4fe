/*
 * Fetches a printer's current status by reading the address and an optional authentication token
 * from the request extras, resolving printer info, and then querying the native layer with the
 * resolved port, IPP resource and URI scheme. A non-null status becomes the reply's extras under a
 * get-printer-status action; any failure yields an error intent with an empty bundle. On both
 * paths the address is attached to the reply through putExtraData.
 */
package org.calnolin.printservice.tasks;

import android.content.Intent;
import android.os.Bundle;

import org.calnolin.common.PrinterInfo;
import org.calnolin.common.ServiceMessage;
import org.calnolin.common.StatusParams;
import org.calnolin.jni.WprintJni;
import org.calnolin.printservice.WprintService;

public class GetPrinterStatusTask extends AbstractPrinterInfoTask {

    public GetPrinterStatusTask(ServiceMessage serviceMessage, WprintService service, WprintJni jni) {
        super(serviceMessage, service, jni);
    }

    @Override
    protected Intent doInBackground(Void... voids) {
        String printAddress = null;
        String authToken = null;
        if (extras != null) {
            printAddress = extras.getString("printer-address");
            authToken = extras.getString("authentication-token");
        }
        PrinterInfo printerInfo = getPrinterInfo(printAddress, extras);

        StatusParams statusParams = null;
        // Without printer info, or with a failed lookup, no native query is made, so statusParams
        // stays null and the error path is taken.
        if (printerInfo != null && printerInfo.getErrorResult() == null) {
            statusParams = getJni().callNativeGetPrinterStatus(printAddress, printerInfo.getPortNum(),
                    printerInfo.getIppResource(), printerInfo.getUriScheme(), authToken);

        }
        Intent resultIntent;
        Bundle result = null;
        if (statusParams != null) {
            resultIntent = new Intent().setAction("org.androidprinting.intent.ACTION_RETURN_GET_PRINTER_STATUS");
            result = statusParams.getStatusBundle();
        } else {
            // Null is passed whatever the cause, so an error result reported by the printer-info
            // lookup is not carried into this reply.
            resultIntent = createErrorReturnIntent(null);
            result = new Bundle();
        }
        resultIntent.putExtras(result);
        putExtraData(resultIntent, "printer-address", printAddress);
        return resultIntent;
    }
}
