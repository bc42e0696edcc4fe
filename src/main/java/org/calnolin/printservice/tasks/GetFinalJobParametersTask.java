/*
 * Works out the final job parameters for a printer in the background. It resolves the printer from
 * the message's printer-address extra, builds parameters from that printer's stored job
 * parameters, and updates them with the message extras. Native code then finalizes them against
 * the printer's capabilities. Success replies with the final-params action and the parameters as
 * extras; any failure replies with a communication-error intent.
 */
package org.calnolin.printservice.tasks;

import android.content.Intent;
import android.text.TextUtils;

import org.calnolin.common.PrinterInfo;
import org.calnolin.common.ServiceMessage;
import org.calnolin.jni.WprintJni;
import org.calnolin.jni.WprintJobParams;
import org.calnolin.jni.WprintPrinterCapabilities;
import org.calnolin.printservice.WprintService;

public class GetFinalJobParametersTask extends AbstractPrinterInfoTask {

    public GetFinalJobParametersTask(ServiceMessage serviceMessage, WprintService service, WprintJni jni) {
        super(serviceMessage, service, jni);
    }

    @Override
    protected Intent doInBackground(Void... params) {
        WprintJobParams wprintParams = null;
        Intent result = null;

        // Get the printer address
        String ipAddress = (this.extras != null) ? this.extras.getString("printer-address") : null;

        // Look for the printer
        PrinterInfo printerInfo = getPrinterInfo(ipAddress, this.extras);

        // Native code runs only when the address is non-empty and the lookup gave a printer with
        // no recorded error. Otherwise wprintParams stays null and the error reply is chosen.
        if (!TextUtils.isEmpty(ipAddress) && printerInfo != null && printerInfo.getErrorResult() == null) {
            int returnCode = -1;
            // Call into native code to get the parameters
            wprintParams = new WprintJobParams(printerInfo.getJobParams());
            wprintParams.updateJobParams(this.extras);
            returnCode = getJni().callNativeGetFinalJobParameters(
                    ipAddress, printerInfo.getPortNum(), wprintParams, (WprintPrinterCapabilities)printerInfo.getPrinterCaps());
            // A negative native return discards the parameters, so the reply below becomes an
            // error instead of carrying them.
            if (returnCode < 0) {
                // Report an error so the user knows
                wprintParams = null;
            }
        }

        // Set the return intent
        if (wprintParams != null) {
            result = new Intent().setAction("org.androidprinting.intent.ACTION_RETURN_FINAL_PARAMS").putExtras(wprintParams.getJobParams());
        } else {
            result = createErrorReturnIntent("communication-error");
        }

        // Include printer address if we found it
        putExtraData(result, "printer-address", ipAddress);

        return result;
    }
}
