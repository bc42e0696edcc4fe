package app.printsettings;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

import app.ui2.PrinterRecord;

/**
 * Row 0 is "All printers"; row i (i >= 1) is printers.get(i - 1). Each click keeps selectedRows in
 * step with the rows' checked flags.
 */
public final class PrinterRowClickListener implements View.OnClickListener {
    public final HiddenPrinterAdapter adapter;
    public final int position;

    public PrinterRowClickListener(HiddenPrinterAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        // position is fixed when the listener is built; the adapter builds a new listener on every
        // bind.
        List<PrinterRecord> printers = adapter.printers;
        ArrayList<PrinterRecord> selectedRows = adapter.selectedRows;
        ArrayList<HiddenPrinterAdapter.PrinterRow> rows = adapter.rows;

        // selectedRows is cleared first, so it ends up either empty or holding every printer.
        if (position == 0) {
            selectedRows.clear();
            if (rows.get(position).checked) {
                //the first element is "All printers", which when it checked unchecks the other
                //checkboxes, thus unchencking this checkbox too
                adapter.selectAll(false);
            } else {
                selectedRows.addAll(printers);
                adapter.selectAll(true);
            }
        } else {
            // The checked flag decides the direction, so a printer is never added to selectedRows
            // twice.
            if (rows.get(position).checked) {
                rows.get(position).checked = false;
                selectedRows.remove(printers.get(position - 1));
                //when a printer is unchecked then the "All printers" checkbox needs to
                //be unchecked too
                rows.get(0).checked = false;
                adapter.notifyDataSetChanged();
            } else {
                rows.get(position).checked = true;
                selectedRows.add(printers.get(position - 1));
                // once every printer is checked, "All printers" is checked as well
                if (rows.size() - 1 == selectedRows.size()) {
                    // Example: with 3 printers there are 4 rows. Checking the last unchecked
                    // printer brings selectedRows to 3 = 4 - 1, so row 0 is checked as well.
                    adapter.selectAll(true);
                }
            }
        }
    }
}
