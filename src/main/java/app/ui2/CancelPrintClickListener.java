/*
 * On click, cancels the printer info activity's running test print: it first sets refreshPending
 * and shows the cancel-print message through the service's string, then calls cancel, and when
 * testJob is null the click does nothing.
 */
package app.ui2;

import android.view.View;

import org.calnolin.printplugin.CalnolinPrintService;
import org.calnolin.printplugin.CalnolinPrinterInfoActivity;
import org.calnolin.printplugin.R;

public final class CancelPrintClickListener implements View.OnClickListener {

    public final CalnolinPrinterInfoActivity activity;
    public final CalnolinPrintService service;

    public CancelPrintClickListener(CalnolinPrinterInfoActivity printerInfoActivity, CalnolinPrintService printService) {
        this.activity = printerInfoActivity;
        this.service = printService;
    }

    @Override
    public final void onClick(View view) {
        if (activity.testJob != null) {
            activity.refreshPending = true;
            activity.showSnackbar(service, service.getString(R.string.cancel_print), -2, false);
            activity.testJob.cancel();
        }
    }
}
