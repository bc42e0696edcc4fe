/*
 * Backs a checkbox list whose row 0 is an "All printers" entry, followed by one row per printer in
 * the order of the printers list, so row i (i ≥ 1) stands for printers.get(i - 1). Each row holds
 * the shown name and a checked flag, while selectedRows holds the chosen PrinterRecord objects.
 * The click listener that getView attaches to each checkbox keeps selectedRows in step with the
 * rows and redraws through selectAll or notifyDataSetChanged.
 */
package app.printsettings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

import org.calnolin.printplugin.R;

import app.ui2.PrinterRecord;

public final class HiddenPrinterAdapter extends BaseAdapter {

    public final ArrayList<PrinterRow> rows = new ArrayList<>();
    /**
     * Filled and emptied only by PrinterRowClickListener; selectAll changes the checkboxes but
     * leaves this list as it is.
     */
    public final ArrayList<PrinterRecord> selectedRows = new ArrayList<>();

    public final Context context;
    public final List<PrinterRecord> printers;

    public HiddenPrinterAdapter(List<PrinterRecord> printers, FragmentActivity activity) {
        this.context = activity;
        this.printers = printers;

        rows.add(new PrinterRow(activity.getString(R.string.calnolin_all_printers)));
        for (PrinterRecord printer : printers) {
            rows.add(new PrinterRow(printer.displayName()));
        }
    }

    /**
     * Sets every row, the "All printers" row included, to the same state, then redraws the list.
     */
    public void selectAll(boolean newValue) {
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).checked = newValue;
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Object getItem(int position) {
        return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.settings_hidden_printer_row,
                    parent, false);
        }

        ((TextView) view.findViewById(R.id.txt_content)).setText(rows.get(position).name);
        CheckBox checkBox = view.findViewById(R.id.cbx_content);
        // A new listener is attached on each bind because a recycled row view still carries the
        // listener for the position it showed before.
        checkBox.setOnClickListener(new PrinterRowClickListener(this, position));
        checkBox.setChecked(rows.get(position).checked);

        return view;
    }

    public final class PrinterRow {
        public final String name;
        public boolean checked;

        public PrinterRow(String name) {
            this.name = name;
            this.checked = false;
        }
    }
}
