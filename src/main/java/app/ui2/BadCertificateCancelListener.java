/*
 * Cancel button of the bad-certificate dialog. It reports the test job as cancelled to the
 * print-status listener, using the localized bad-certificate message and the activity's test job
 * id, then dismisses the dialog.
 */
package app.ui2;

import android.content.DialogInterface;

import org.calnolin.printlibrary.CalnolinJobResult;
import org.calnolin.printlibrary.PrintStatusListener;
import org.calnolin.printplugin.CalnolinPrinterInfoActivity;
import org.calnolin.printplugin.R;

public final class BadCertificateCancelListener implements DialogInterface.OnClickListener {
    public final CalnolinPrinterInfoActivity activity;
    public final PrintStatusListener listener;

    public BadCertificateCancelListener(CalnolinPrinterInfoActivity calnolinPrinterInfoActivity, PrintStatusListener printStatusListener) {
        this.activity = calnolinPrinterInfoActivity;
        this.listener = printStatusListener;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        String string = this.activity.getString(R.string.calnolin_printer_state__printer_bad_certificate);
        // The activity's testJob must already be set when this button is clicked, because its job
        // id is read here.
        this.listener.onCancel(new CalnolinJobResult.Builder(string, this.activity.testJob.getJobId()).build());
        dialogInterface.dismiss();
    }
}
