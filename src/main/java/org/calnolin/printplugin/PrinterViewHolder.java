/*
 * Holds the views of one printer row and fills them when a list item is passed to
 * onPrinterSelected. The bound entry's type decides whether the address and info icon show and
 * whether the row reacts to clicks.
 */
package org.calnolin.printplugin;

import android.content.Intent;
import androidx.recyclerview.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.calnolin.printplugin.fragments.PrinterListFragment;

/**
 * One printer row. A click opens CalnolinPrinterInfoActivity with the bound item's printerInfo.
 */
public final class PrinterViewHolder extends RecyclerView.ViewHolder implements PrinterListFragment.PrinterSelectListener {
    private final TextView nameView;
    private final TextView addressView;
    private final TextView locationView;
    private final ImageView infoIcon;
    private View itemView;
    private PrinterEntry printer;

    public PrinterViewHolder(View view) {
        super(view);
        this.itemView = view;
        this.nameView = this.itemView.findViewById(R.id.printer_name);
        this.addressView = this.itemView.findViewById(R.id.printer_address);
        this.locationView = this.itemView.findViewById(R.id.printer_location);
        this.infoIcon = this.itemView.findViewById(R.id.printer_info_icon);
        this.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // The printer is read at click time, so onPrinterSelected must have run first.
                // Because holders are reused, the extra always comes from the most recently bound
                // entry.
                view.getContext().startActivity(new Intent(view.getContext(), CalnolinPrinterInfoActivity.class).putExtra("printer-info", PrinterViewHolder.this.printer.printerInfo));
            }
        });
    }

    @Override
    public final void onPrinterSelected(PrinterListFragment.PrinterItem item) {
        // The cast requires every item passed here to be a PrinterEntry; any other item type
        // throws a ClassCastException.
        this.printer = (PrinterEntry) item;
        this.nameView.setText(this.printer.name);
        // Only type 1 shows the address; every other type hides it.
        if (this.printer.type != 1) {
            this.addressView.setVisibility(View.GONE);
        } else {
            this.addressView.setText(this.printer.address);
            this.addressView.setVisibility(View.VISIBLE);
        }
        // Type 2 rows are made unclickable and lose the info icon. All other types are set
        // clickable again, which matters when a recycled holder last showed a type 2 entry.
        if (this.printer.type == 2) {
            this.itemView.setClickable(false);
            this.infoIcon.setVisibility(View.GONE);
        } else {
            this.itemView.setClickable(true);
            this.infoIcon.setVisibility(View.VISIBLE);
        }
        String str = this.printer.location;
        // A null or empty location hides its line. Visibility is set in both branches so a
        // recycled row never keeps the previous entry's state.
        if (TextUtils.isEmpty(str)) {
            this.locationView.setVisibility(View.GONE);
            return;
        }
        this.locationView.setText(str);
        this.locationView.setVisibility(View.VISIBLE);
    }
}
