/*
 * Shows the printers that can be selected in a RecyclerView, and when the list is empty it shows
 * either a progress view or a no-printers message. The printers list, the adapter and
 * searchInProgress are public so that other code can change them. After such changes,
 * updateVisibility must be called to bring the empty-state views in line. The screen is logged to
 * analytics each time the view is created.
 */
package org.calnolin.printplugin.fragments;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.calnolin.printplugin.Analytics;
import org.calnolin.printplugin.PrinterListAdapter;
import org.calnolin.printplugin.R;

/**
 * Fragment shown when displaying a list of printers which can be selected from.
 */
public final class PrinterListFragment extends Fragment {

    /**
     * Callback used when a {@link PrinterItem} is selected from the list.
     */
    public interface PrinterSelectListener {
        void onPrinterSelected(PrinterItem printerItem);
    }

    /**
     * Represents a printer.
     */
    public interface PrinterItem {

        /**
         * Gets the identifier for a printer.
         *
         * @return identifier
         */
        int getPrinterId();
    }

    /**
     * Created along with the fragment rather than the view, so entries survive when the view is
     * destroyed and rebuilt; onCreateView hands this list to a new adapter.
     */
    public List<PrinterItem> printers = new ArrayList<>();
    /**
     * Null before onCreateView and again after onDestroyView, so code outside the fragment has to
     * check it before notifying.
     */
    public PrinterListAdapter adapter;
    public boolean searchInProgress = false;
    private RelativeLayout progressContainer;
    private TextView noPrintersText;

    /**
     * Updates visibility of views in the fragment based on the presence of printers in the list and
     * on the search flag.
     */
    public void updateVisibility() {
        // Reads view fields that are only assigned in onCreateView, so calling this before the
        // view is created throws NullPointerException. Once any printer is present, both the
        // progress view and the message are hidden.
        if (printers.size() > 0) {
            progressContainer.setVisibility(View.GONE);
            noPrintersText.setVisibility(View.GONE);
        } else {
            // With an empty list, a true flag shows the no-printers message and a false flag shows
            // the progress container.
            if (searchInProgress) {
                progressContainer.setVisibility(View.GONE);
                noPrintersText.setVisibility(View.VISIBLE);
            } else {
                progressContainer.setVisibility(View.VISIBLE);
                noPrintersText.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_printer_list, container, false);

        progressContainer = (RelativeLayout) view.findViewById(R.id.printer_progress_container);
        noPrintersText = (TextView) view.findViewById(R.id.no_printers_found);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // A fresh adapter is built on every view creation from the same printers list, so printers
        // added while the view was gone show up when it returns.
        adapter = new PrinterListAdapter(printers);
        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(),
                DividerItemDecoration.VERTICAL));
        recyclerView.setAdapter(adapter);

        // Applies the current list and flag at once, so a recreated view starts in the matching
        // empty or filled state.
        updateVisibility();
        Analytics.getInstance(getActivity().getApplication()).logScreen(getActivity(), "printerListFragment");

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only the adapter is dropped here; progressContainer and noPrintersText still refer to
        // the old views until the next onCreateView.
        adapter = null;
    }
}
