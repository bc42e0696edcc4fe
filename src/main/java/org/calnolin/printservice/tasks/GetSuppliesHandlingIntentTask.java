/*
 * Looks up a printer's information in the background and answers with a reply intent that carries
 * an ACTION_VIEW intent for the printer's supplies URI when one is known. The printer address
 * comes from the task's extras, and all incoming extras are copied into the reply as well.
 */
package org.calnolin.printservice.tasks;

import android.content.Intent;
import android.text.TextUtils;

import org.calnolin.common.PrinterInfo;
import org.calnolin.common.ServiceMessage;
import org.calnolin.jni.WprintJni;
import org.calnolin.printservice.WprintService;

public class GetSuppliesHandlingIntentTask extends AbstractPrinterInfoTask {

  public GetSuppliesHandlingIntentTask(ServiceMessage taskInfo, WprintService ws,
                                       WprintJni jni) {
    super(taskInfo, ws, jni);
  }

  @Override
  protected Intent doInBackground(Void... params) {
    String printerPath = null;
    if (extras != null) {
      printerPath = extras.getString("printer-address");
    }
    PrinterInfo printerInfo = getPrinterInfo(printerPath, extras);

    Intent returnIntent = new Intent();
    returnIntent.setAction("org.androidprinting.intent.ACTION_RETURN_GET_SUPPLIES_HANDLING_INTENT");
    // The supplies intent is attached only when the lookup returned info with no error result and
    // the capabilities report a supplies URI. Otherwise the reply has just its action and extras,
    // so receivers must treat EXTRA_INTENT as optional.
    if (printerInfo != null && printerInfo.getErrorResult() == null &&
        printerInfo.getPrinterCaps().getSuppliesUri() != null) {
      Intent suppliesIntent =
          new Intent(Intent.ACTION_VIEW, printerInfo.getPrinterCaps().getSuppliesUri());
      returnIntent.putExtra(Intent.EXTRA_INTENT, suppliesIntent);
    }
    if (!TextUtils.isEmpty(printerPath)) {
      returnIntent.putExtra("printer-address", printerPath);
    }
    // Copied after printer-address, so a matching key in extras overwrites it, though here it
    // holds the same value.
    if (extras != null) {
      returnIntent.putExtras(extras);
    }

    return returnIntent;
  }
}
