/*
 * On click, removes the activity's current printer record from its store and then finishes the
 * activity, in that order.
 */
package org.calnolin.printplugin;

import android.content.DialogInterface;

final class DeleteAndFinishClickListener implements DialogInterface.OnClickListener {
    private final CalnolinPrinterInfoActivity activity;

    DeleteAndFinishClickListener(CalnolinPrinterInfoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.printerStore.removePrinter(activity.printerRecord);
        activity.finish();
    }
}
