/*
 * Lists printers in a RecyclerView whose adapter is created only once the print service is bound.
 * The items list is handed to PrinterListAdapter and later edited by the progress helpers, each
 * edit followed by a notify call at the changed index. The helpers find a section by a SwitchItem
 * header whose label is the BLE or Wi-Fi Direct string, and add or remove a MessageItem placed
 * right after it. They call printerAdapter directly, so they need onBound to have run and
 * onDestroyView not to have cleared it.
 */
package app.printui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.ui2.Callback;
import app.ui2.SwitchItem;
import org.calnolin.printplugin.Analytics;
import org.calnolin.printplugin.CalnolinPrintService;
import org.calnolin.printplugin.PrinterListAdapter;
import org.calnolin.util.ServiceBinding;

import timber.log.Timber;

public class PrinterListFragment extends Fragment {
    public ArrayList<ListItem> items = new ArrayList<>();
    public RecyclerView recyclerView;
    public PrinterListAdapter printerAdapter;

    public Callback host;

    public CalnolinPrintService.PrintServiceBinding serviceBinding;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(org.calnolin.printplugin.R.layout.fragment_printer_list, container, false);
        recyclerView = layout.findViewById(org.calnolin.printplugin.R.id.recycler_view);

        // 1: vertical orientation
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        // If getActivity() is not a Callback, host stays null and the adapter receives null.
        if (getActivity() != null && getActivity() instanceof Callback) {
            host = (Callback) getActivity();
        }

        // A fresh binding is made each time the view is created and closed again in onDestroyView.
        serviceBinding = new CalnolinPrintService.PrintServiceBinding(getActivity());
        serviceBinding.connect(new ServiceBinding.BindListener() {
            @Override
            public void onBound(Object service) {
                // Until this callback runs, the list has no adapter and printerAdapter is null.
                CalnolinPrintService printService = (CalnolinPrintService) service;
                printerAdapter = new PrinterListAdapter(items, host, printService);
                RecyclerView.ItemDecoration itemDecoration = new DividerDecoration(getContext());
                recyclerView.addItemDecoration(itemDecoration);
                recyclerView.setAdapter(printerAdapter);
            }
        });


        Analytics.getInstanceFromApplication(getActivity().getApplication()).logScreen(getActivity(), "screen_printerList");
        return layout;
    }

    @Override
    public void onDestroyView() {
        if (serviceBinding != null) {
            serviceBinding.close();
        }
        super.onDestroyView();
        // Cleared after the binding is closed, so no adapter outlives the view.
        printerAdapter = null;
    }

    public interface ListItemListener {
        void onItemClick(ListItem item);
    }

    public interface ListItem {
        int getViewType();
    }

    /**
     * Draws the theme's list divider under every child whose view type is 0, spanning from the
     * parent's left padding edge to its right padding edge.
     */
    public final class DividerDecoration extends RecyclerView.ItemDecoration {

        public final Drawable divider;

        public DividerDecoration(Context context) {
            final int[] ATTRS = new int[]{android.R.attr.listDivider};

            final TypedArray styledAttributes = context.obtainStyledAttributes(ATTRS);
            // This can be null when the theme defines no listDivider; onDraw then draws nothing.
            divider = styledAttributes.getDrawable(0 /* index */);
            styledAttributes.recycle();
        }

        @Override
        public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
            final int left = parent.getPaddingLeft();
            final int right = parent.getWidth() - parent.getPaddingRight();

            int childCount = parent.getChildCount();

            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);

                // Adapter position of the child, or -1 when it is not attached to a RecyclerView
                RecyclerView.ViewHolder holder = parent.getChildViewHolder(child);
                int position = holder != null ? holder.getAdapterPosition() : -1;

                // Children without an adapter position (-1) are skipped.
                if (position >= 0) {
                    RecyclerView.Adapter adapter = parent.getAdapter();
                    RecyclerView.ViewHolder viewHolder = parent.getChildViewHolder(child);
                    int viewPosition = viewHolder != null ? viewHolder.getAdapterPosition() : -1;

                    if (adapter.getItemViewType(viewPosition) == 0 && divider != null) {
                        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                        // Example: a child with bottom 200, bottom margin 8 and a divider 2 pixels
                        // high gets the divider from 208 to 210.
                        int top = child.getBottom() + params.bottomMargin;
                        int bottom = top + divider.getIntrinsicHeight();

                        divider.setBounds(left, top, right, bottom);
                        divider.draw(c);
                    }
                }
            }
        }
    }

    /**
     * Searches from the end for a MessageItem sitting directly below the BLE header and removes
     * only that one. The search stops above index 0, since it reads the item before each one.
     */
    public void removeBleProgress() {
        PrinterListAdapter.MessageItem progressItem = null;
        int i;
        for (i = items.size() - 1; i > 0; i--) {
            ListItem nextItem = items.get(i);

            if (nextItem instanceof PrinterListAdapter.MessageItem) {
                progressItem = (PrinterListAdapter.MessageItem) items.get(i);
                ListItem listItem = items.get(i - 1);
                if (listItem instanceof SwitchItem && ((SwitchItem) listItem).label.equals(getString(org.calnolin.printplugin.R.string.calnolin_printer_list_header_ble))) {
                    break;
                }
                progressItem = null;
            }
        }
        // With no match the loop ends at i = 0 but progressItem is null, so nothing is removed or
        // notified.
        if (null != progressItem) {
            items.remove(progressItem);
            // After break, i is still the index of the found item, which is why it is the position
            // reported as removed.
            printerAdapter.notifyItemRemoved(i);
        }
    }

    public void removeWifiDirectProgress() {
        PrinterListAdapter.MessageItem progressItem = null;
        int i;
        // Same search as removeBleProgress, but below the Wi-Fi Direct header, also stopping above
        // index 0.
        for (i = items.size() - 1; i > 0; i--) {
            ListItem nextItem = items.get(i);
            if (nextItem instanceof PrinterListAdapter.MessageItem) {
                progressItem = (PrinterListAdapter.MessageItem) items.get(i);
                ListItem listItem = items.get(i - 1);
                if (listItem instanceof SwitchItem
                        && ((SwitchItem) listItem).label.equals(getString(org.calnolin.printplugin.R.string.calnolin_printer_list_header_wifi_direct))) {
                    break;
                } else {
                    progressItem = null;
                }
            }
        }

        // instanceof is false for null, so nothing is removed when no match was found.
        if (progressItem instanceof PrinterListAdapter.MessageItem) {
            items.remove(progressItem);
            printerAdapter.notifyItemRemoved(i);
        }
    }

    public void addProgress(PrinterListAdapter.MessageItem progressItem) {
        // At most one BLE progress item is kept: any earlier one is removed before the new item is
        // appended at the end.
        removeBleProgress();
        items.add(progressItem);
        // The new item sits at the last index. For example, with 5 items left after removal it is
        // added and reported at index 5.
        printerAdapter.notifyItemInserted(items.size() - 1);
    }

    public void insertWifiDirectProgress(PrinterListAdapter.MessageItem progressItem) {
        int i;
        // Scans from the end for the Wi-Fi Direct header. If none is found the loop ends at -1, so
        // the item goes to index 0.
        for (i = items.size() - 1; i >= 0; i--) {
            Timber.d("Item position %d", i);
            ListItem listItem = items.get(i);
            if (listItem instanceof SwitchItem &&
                    ((SwitchItem) listItem).label.equals(getString(org.calnolin.printplugin.R.string.calnolin_printer_list_header_wifi_direct))) {
                break;
            }
        }
        int index = i + 1;
        // The index is computed before the old item is removed. The old item sits at header+1, so
        // header+1 still points just below the header: a header at 2 gives index 3, the old item
        // at 3 is removed, and the new one goes to 3.
        removeWifiDirectProgress();
        Timber.d("Item position %d", index);
        items.add(index, progressItem);
        printerAdapter.notifyItemInserted(index);
    }
}
