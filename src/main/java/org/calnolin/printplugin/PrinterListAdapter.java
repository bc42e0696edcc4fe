/*
 * RecyclerView adapter for two kinds of list: PrinterListFragment.ListItem objects, given with a
 * row callback and the print service, and fragments.PrinterListFragment.PrinterItem objects, given
 * alone. getItemViewType asks each item for its type, onCreateViewHolder maps the type to a layout
 * and holder class, and onBindViewHolder binds through the interface the holder implements. Types
 * 3 and 4 serve PrinterItem lists, and 0 to 2 serve ListItem lists.
 */
package org.calnolin.printplugin;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.ui2.Callback;
import app.ui2.PrinterViewHolder;
import app.ui2.SeparatorViewHolder;
import app.printui.PrinterListFragment;

/**
 * View types are 0 for a printer row, 1 for a separator header and 2 for a message. The caller's
 * list is held directly, not copied. The home screen's list (fragments.PrinterListFragment) hands
 * in its own printer items, which take the PrinterViewType types and the holders of this package.
 */
public final class PrinterListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public final CalnolinPrintService printService;
    public final Callback rowListener;
    /**
     * A raw List so either item kind fits. It is the caller's list, so the caller must notify the
     * adapter after changing it.
     */
    public List items;

    /**
     * View types of the home screen's printer items.
     */
    public interface PrinterViewType {
        /**
         * Numbered after 0, 1 and 2, so the two sets of types never clash in onCreateViewHolder.
         */
        int VIEW_TYPE_PRINTER = 3;
        int VIEW_TYPE_HEADER = 4;
    }

    public PrinterListAdapter(ArrayList items, Callback rowListener, CalnolinPrintService printService) {
        this.items = items;
        this.rowListener = rowListener;
        this.printService = printService;
    }

    public PrinterListAdapter(List<org.calnolin.printplugin.fragments.PrinterListFragment.PrinterItem> items) {
        this.items = items;
        // Left null here; the type 3 and 4 holders are built without them.
        this.rowListener = null;
        this.printService = null;
    }

    @Override
    public final int getItemCount() {
        return this.items.size();
    }

    @Override
    public final int getItemViewType(int position) {
        // PrinterItems are checked first: one that is also a SeparatorItem is a header, any other
        // is a printer row. Every other item must be a ListItem, or the cast throws.
        Object item = this.items.get(position);
        if (item instanceof org.calnolin.printplugin.fragments.PrinterListFragment.PrinterItem) {
            return item instanceof SeparatorItem ? PrinterViewType.VIEW_TYPE_HEADER : PrinterViewType.VIEW_TYPE_PRINTER;
        }
        return ((PrinterListFragment.ListItem) item).getViewType();
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Types 4 and 3 build this package's holders; 1 and 0 build app.ui2's holders with the
        // same layouts. Only type 0 receives the row listener and print service.
        if (viewType == PrinterViewType.VIEW_TYPE_HEADER) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.calnolin_printer_list_header, parent, false);
            return new org.calnolin.printplugin.SeparatorViewHolder(view);
        } else if (viewType == PrinterViewType.VIEW_TYPE_PRINTER) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.printer_list_row, parent, false);
            return new org.calnolin.printplugin.PrinterViewHolder(view);
        } else if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.calnolin_printer_list_header, parent, false);
            return new SeparatorViewHolder(view);
        } else if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.printer_list_row, parent, false);
            return new PrinterViewHolder(view, this.rowListener, this.printService);
        } else {
            // Any other type throws, naming the type in the message.
            if (viewType != 2) {
                throw new UnsupportedOperationException("viewType : " + viewType + " is not supported for printer list");
            }

            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_message, parent, false);
            return new MessageViewHolder(view);
        }
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Holders implementing PrinterSelectListener get the item at this position, which the cast
        // requires to be a PrinterItem.
        if (holder instanceof org.calnolin.printplugin.fragments.PrinterListFragment.PrinterSelectListener) {
            ((org.calnolin.printplugin.fragments.PrinterListFragment.PrinterSelectListener) holder).onPrinterSelected(
                    (org.calnolin.printplugin.fragments.PrinterListFragment.PrinterItem) this.items.get(position));
            return;
        }
        // Every other holder must implement ListItemListener; binding goes through onItemClick, and
        // the cast throws otherwise.
        PrinterListFragment.ListItemListener itemListener = (PrinterListFragment.ListItemListener) holder;
        itemListener.onItemClick((PrinterListFragment.ListItem) this.items.get(position));
    }

    public static final class MessageViewHolder extends RecyclerView.ViewHolder implements PrinterListFragment.ListItemListener {


        public final TextView messageView;
        public final View progressView;
        public final Button okButton;

        @Override
        public final void onItemClick(PrinterListFragment.ListItem item) {

            // Binding assumes a MessageItem, the item in this file that reports view type 2.
            MessageItem message = (MessageItem) item;
            // Null or empty text shows the spinner instead of text. The no-argument MessageItem()
            // has null text, so it renders as a progress row.
            if (TextUtils.isEmpty(message.text)) {
                progressView.setVisibility(View.VISIBLE);
                messageView.setVisibility(View.GONE);
            } else {
                progressView.setVisibility(View.GONE);
                messageView.setVisibility(View.VISIBLE);

                messageView.setText(message.text);

                // 0 clears every drawable; any other value puts the warning icon at the start
                // edge.
                if (message.iconType == 0) {
                    messageView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                } else {
                    messageView.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.marker_type_warning_icon, 0, 0, 0);
                }

                // The detail listener handles taps on links in the text.
                PrintServiceUtils.setupClickableLinks(messageView, message.detail);
            }

            // Only state 1 shows the OK button; any other value hides it.
            if (message.buttonState == 1) {
                okButton.setVisibility(View.VISIBLE);
            } else {
                okButton.setVisibility(View.GONE);
            }

            final View.OnClickListener buttonListener = message.buttonListener;

            if (buttonListener != null) {
                okButton.setOnClickListener(buttonListener);
            }
        }

        public MessageViewHolder(View view) {
            super(view);
            // Views are looked up once per holder and reused on each bind.
            messageView = (TextView) view.findViewById(R.id.message);
            progressView = view.findViewById(R.id.progress_searching);
            okButton = (Button) view.findViewById(R.id.bt_message_ok);
        }
    }

    public static final class MessageItem implements PrinterListFragment.ListItem {

        /**
         * 0 means no icon; any other value shows the warning icon.
         */
        public final int iconType;

        public final PrintServiceUtils.LinkClickListener detail;
        /**
         * 1 shows the OK button; other values hide it.
         */
        public final int buttonState;
        public final View.OnClickListener buttonListener;

        public MessageItem() {
            // Null text, icon 0, no links and no button: bound as a progress row.
            this(null, 0, null, 0, null);
        }

        @Override
        public final int getViewType() {
            // Type 2 makes onCreateViewHolder build a MessageViewHolder for this item.
            return 2;
        }

        public final String text;

        public MessageItem(String text, int iconType, PrintServiceUtils.LinkClickListener detail) {
            this(text, iconType, detail, 0, null);
        }

        public MessageItem(String text, PrintServiceUtils.LinkClickListener detail, View.OnClickListener buttonListener) {
            // This form fixes iconType at 1, so the warning icon shows, and buttonState at 0.
            this(text, 1, detail, 0, buttonListener);
        }

        public MessageItem(String text, int iconType, PrintServiceUtils.LinkClickListener detail, int buttonState, View.OnClickListener buttonListener) {
            this.text = text;
            this.iconType = iconType;
            this.detail = detail;
            this.buttonState = buttonState;
            this.buttonListener = buttonListener;
        }
    }
}
