/*
 * Binds a separator row by showing a SeparatorItem's text in the row's separator TextView.
 */
package org.calnolin.printplugin;

import androidx.recyclerview.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.calnolin.printplugin.fragments.PrinterListFragment;

/**
 * View holder for separator items in the printer list.
 */
public final class SeparatorViewHolder extends RecyclerView.ViewHolder implements PrinterListFragment.PrinterSelectListener {
    private final TextView label;

    public SeparatorViewHolder(View view) {
        super(view);
        // The layout given must contain a view with the separator id. Otherwise the label is null
        // and binding fails.
        this.label = view.findViewById(R.id.separator);
    }

    @Override public final void onPrinterSelected(PrinterListFragment.PrinterItem item) {
        // Only a SeparatorItem may be passed in. Any other item throws ClassCastException here.
        SeparatorItem separator = (SeparatorItem)item;
        this.label.setText(separator.text);
    }
}
