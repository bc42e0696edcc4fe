package org.calnolin.printplugin;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import app.ui2.PrinterRecord;

public final class PrinterListAdapter extends ArrayAdapter<PrinterRecord> {

    public PrinterListAdapter(Context ctx, ArrayList<PrinterRecord> printers) {
        super(ctx, R.layout.calnolin_listitem, printers);
    }

    @Override
    public View getView(int pos, View view, ViewGroup parent) {
        // ArrayAdapter casts the item view, so calnolin_listitem must have a TextView as root. Its
        // text is then replaced with the display name instead of toString.
        final TextView textView = (TextView) super.getView(pos, view, parent);
        textView.setText(getItem(pos).getDisplayName());
        return textView;
    }
}
