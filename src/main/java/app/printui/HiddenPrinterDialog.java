/*
 * Builds the dialog in f0: it loads the stored printers of type 3 from StoredPrinterStore into a
 * ListView through HiddenPrinterAdapter, and adds OK and Cancel handlers that are each given this
 * fragment. The view, list and store are kept in public fields, so other code holding the fragment
 * sees the same objects that f0 created.
 */
package app.printui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

import app.ui2.DialogClickHandler2;
import app.ui2.StoredPrinterStore;
import app.ui2.ButtonClickListener;
import app.printsettings.HiddenPrinterAdapter;

public class HiddenPrinterDialog extends DialogFragment implements DialogInterface.OnClickListener {
    public static final int DEFAULT_VALUE = 0;

    public Listener listener;

    public ListView printerList;
    public ArrayList printers;
    public StoredPrinterStore printerStore;

    public interface Listener {
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {

    }

    @Override 
    public Dialog f0() {
        AlertDialog.Builder builder = new AlertDialog.Builder(l());
        LayoutInflater inflater = (Y == null) ? R(null) : Y;
        // No parent is passed, so the view is not attached anywhere and the layout parameters of
        // the XML root are ignored.
        View view = inflater.inflate(org.calnolin.printplugin.R.layout.calnolin_hidden_printer_list_preference, null);
        builder.f(view);
        builder.e(org.calnolin.printplugin.R.string.calnolin_preference_title__show_printers);
        printerList = (ListView) view.findViewById(org.calnolin.printplugin.R.id.list_view);
        printerStore = new StoredPrinterStore(l());
        // The same list reference is passed to the adapter below and kept in the printers field.
        printers = printerStore.printersByType(3);
        HiddenPrinterAdapter adapter = new HiddenPrinterAdapter(printers, l());
        printerList.invalidate();
        printerList.setAdapter(adapter);
        // The OK handler is created with code 3 and the Cancel handler with code 2, and both
        // receive this fragment.
        builder.d(android.R.string.ok, new DialogClickHandler2(3, this));
        builder.c(android.R.string.cancel, new ButtonClickListener(2, this));
        AlertDialog dlg = builder.a();
        return dlg;
    }
}
