package app.ui2;

import android.content.DialogInterface;

import java.util.ArrayList;

import org.calnolin.printplugin.ActivityAndroidPrintSettings;
import org.calnolin.printplugin.R;
import org.calnolin.printplugin.ShareToPrintActivity;

import app.printsettings.HiddenPrinterAdapter;
import app.printui.AccountingDialogFragment;
import app.printui.HiddenPrinterDialog;
import app.printui.PinDialogFragment;

/**
 * code selects the action, and target must have the type that code expects or the cast throws. 0
 * cancels installation, 1 saves accounting settings with false, 2 reports a PIN result of true,
 * and any other code removes the selected hidden printers.
 */
public final class DialogClickHandler2 implements DialogInterface.OnClickListener {
    public final int code;
    public final Object target;

    public DialogClickHandler2(int code, Object target) {
        this.code = code;
        this.target = target;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (code) {
            case 0: {
                ShareToPrintActivity activity = (ShareToPrintActivity) target;
                activity.mCrashlytics.log("NegativeButton cancelInstallation()");
                activity.cancelInstallation();
                break;
            }
            case 1: ((AccountingDialogFragment) target).saveSettings(false); break;
            case 2: ((PinDialogFragment) target).onPinDialogResult(true); break;
            default: {
                HiddenPrinterDialog hiddenPrinterDialog = (HiddenPrinterDialog) target;
                // This is computed before removePrinters. Equal sizes mean every hidden printer is
                // selected, so none remain after removal.
                boolean allRemoved = hiddenPrinterDialog.printers.size()
                        == ((HiddenPrinterAdapter) hiddenPrinterDialog.printerList.getAdapter()).selectedRows.size();
                ArrayList selectedPrinters = ((HiddenPrinterAdapter) hiddenPrinterDialog.printerList.getAdapter()).selectedRows;
                hiddenPrinterDialog.printerStore.removePrinters(selectedPrinters);
                ActivityAndroidPrintSettings.HiddenPrintersCallback callback =
                        (ActivityAndroidPrintSettings.HiddenPrintersCallback) hiddenPrinterDialog.listener;
                // when no hidden printer is left, drop the hidden printers section
                if (allRemoved) {
                    ActivityAndroidPrintSettings settings = callback.activity;
                    // Drops entry 4 of sections together with the hidden printers items, then
                    // refreshes the list.
                    settings.sections.remove(4);
                    settings.sectionItems.remove(settings.getString(R.string.calnolin_hidden_printers));
                    settings.listAdapter.notifyDataSetChanged();
                }
                break;
            }
        }
    }
}
