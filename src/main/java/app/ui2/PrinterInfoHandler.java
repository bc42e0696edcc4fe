/*
 * Reacts to the result of a printer-info lookup for the add-printer dialog. On success it checks
 * the print-wfds flag, then SSL support against the default SSL requirement, then support and
 * UUID, and either registers the printer under a urn:uuid id or shows the matching error. Both
 * callbacks return at once if the dialog is no longer added; otherwise they remove the dialog's
 * pending printer id from the authentication listener's pending set.
 */
package app.ui2;

import android.print.PrinterId;

import org.calnolin.common.PrintServiceUtil;
import org.calnolin.printlibrary.CalnolinDiscovery;
import org.calnolin.printlibrary.CalnolinJobOptions;
import org.calnolin.printlibrary.CalnolinPrinterInfo;
import org.calnolin.printplugin.AddPrinterDialog;
import org.calnolin.printplugin.PrintServiceUtils;
import org.calnolin.printplugin.R;

public final class PrinterInfoHandler implements CalnolinDiscovery.PrinterInfoListener {
    public final String printerName;
    public final AddPrinterDialog fragment;
    public final int mode;

    public PrinterInfoHandler(AddPrinterDialog fragment, String printerName, int mode) {
        this.fragment = fragment;
        this.printerName = printerName;
        this.mode = mode;
    }

    @Override
    public void onPrinterInfoAvailable(CalnolinPrinterInfo printerInfo,
                                       CalnolinJobOptions jobOptions) {

        // A result that arrives after the dialog has left its host changes nothing, neither the UI
        // nor the pending set.
        if (!fragment.isAdded()) {
            return;
        }

        fragment.resetButtonState();

        String uuid = PrintServiceUtil.getValidUuid(printerInfo.getUuid());
        String printWfds = printerInfo.getPrintWfds();

        // A value of "F" in either letter case records the printer as opted out and shows the
        // error with true as the second argument.
        if (printWfds != null && printWfds.equalsIgnoreCase("F")) {
            PrintServiceUtils.addOptedOutPrinter(fragment.service, fragment.pendingPrinterId.getLocalId());
            fragment.showError(fragment.getString(R.string.calnolin_print_wfds_unsupported_printer), true);
        } else if (printerInfo.isSslSupported() ||
                (fragment.service.core.getDefaultJobOptions().getSslRequired() != 1)) {
            // A null UUID from getValidUuid counts as unsupported, so such a printer is never
            // registered.
            if (printerInfo.isSupported() && uuid != null) {
                final PrinterId printerId = fragment.service.generatePrinterId(
                        "urn:uuid:" + uuid);

                String capabilitiesUri = printerInfo.getAddress();

                fragment.registerPrinter(printerId, printerName, capabilitiesUri, mode);
            } else {
                if (fragment.isAdded()) {
                    fragment.resetButtonState();
                    fragment.showError(fragment.getString(R.string.calnolin_add_printer_not_supported), false);
                }
            }
        } else {
            // Reached when the printer lacks SSL and the default job options have getSslRequired()
            // == 1.
            fragment.showError(fragment.getString(R.string.calnolin_add_printer_non_ssl_failed, fragment.wifiOffMessage), false);
        }

        if (fragment.service != null) {
            fragment.service.authenticationListener.pendingPrinters.remove(fragment.pendingPrinterId);
        }
    }

    @Override
    public void onPrinterInfoUnavailable() {
        if (!fragment.isAdded()) {
            return;
        }

        fragment.resetButtonState();
        fragment.showError(fragment.getString(R.string.calnolin_add_printer_not_found), false);

        if (fragment.service != null) {
            fragment.service.authenticationListener.pendingPrinters.remove(fragment.pendingPrinterId);
        }
    }
}
