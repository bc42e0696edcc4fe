/*
 * Shows the printer's additional media sizes as a multi-choice list, with the sizes already saved
 * for printerKey pre-checked, after logging where the dialog was opened from. The item listener
 * and the OK listener share a one-element count array and the checked-state array, so both see the
 * same selection. The dialog cannot be closed by back or by outside taps, only by its buttons.
 */
package org.calnolin.printplugin;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

import app.ui2.AdditionalMediaClickListener;
import app.ui2.DialogButtonHandler;
import app.ui2.MaxSelectionListener;

import org.calnolin.printlibrary.CalnolinCore;

/**
 * Dialog to allow selection of additional media sizes supported by the particular printer.
 */
public final class AdditionalMediaDialog extends DialogFragment {

    /**
     * Starting value of the selection count before saved sizes are counted.
     */
    public static final int DEFAULT_VALUE = 0;

    /**
     * Listener for selected sizes
     */
    public interface MediaSelectionListener {
        void onMediaSizesSelected(ArrayList<String> sizes);
    }

    public final CalnolinCore printCore;
    public final MediaSelectionListener listener;
    public final String printerKey;
    public final Analytics analytics;

    public AdditionalMediaDialog(
            CalnolinCore printCore,
            String printerKey,
            MediaSelectionListener listener
    ) {
        this.printCore = printCore;
        this.printerKey = printerKey;
        this.listener = listener;
        analytics = Analytics.getInstance(getContext());
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle bundle = new Bundle();

        // 1 when launched from CalnolinPrinterInfoActivity, 2 from anywhere else.
        bundle.putInt("event_additional_media_launch",
                getContext() instanceof CalnolinPrinterInfoActivity ? 1 : 2
        );
        analytics.logEvent(bundle, "event_additional_media");

        final ArrayList<String> addMediaList = printCore.getAdditionalMediaSizes();
        // One-element array so the listeners can change the count this method seeds.
        final int[] selectedIndices = new int[1];
        final boolean[] checkedItems = new boolean[addMediaList.size()];
        // Null when no entry exists for printerKey, which leaves every item unchecked and the
        // count at 0.
        ArrayList<String> selectedMedia = getSelectedMediaSizes();

        selectedIndices[0] = DEFAULT_VALUE;

        // Each equal pair checks the size and raises the count: sizes [A, B, C] with saved [C, A]
        // give checked [true, false, true] and count 2. A size saved twice is counted twice, and
        // indexOf picks the first position if the list repeats a size.
        if (selectedMedia != null && selectedMedia.size() > 0) {
            for (String addSize : addMediaList) {
                for (String selectedSize : selectedMedia) {
                    if (addSize.equals(selectedSize)) {
                        int index = addMediaList.indexOf(selectedSize);

                        checkedItems[index] = true;
                        selectedIndices[0]++;
                    }
                }
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());

        builder.setTitle(R.string.calnolin_custom_media);
        builder.setCancelable(false);
        // Item list
        final CharSequence[] list = addMediaList.toArray(new CharSequence[0]);

        MaxSelectionListener itemsClickListener =
                new MaxSelectionListener(selectedIndices, checkedItems);
        builder.setMultiChoiceItems(list, checkedItems, itemsClickListener);
        // OK button
        builder.setPositiveButton(
                android.R.string.ok,
                new AdditionalMediaClickListener(
                        this,
                        selectedIndices,
                        checkedItems,
                        addMediaList))
        ;
        // cancel button
        builder.setNegativeButton(android.R.string.cancel,
                new DialogButtonHandler(1)
        );
        // create dialog
        return builder.create();
    }

    /**
     * Reads the saved additional sizes for printerKey from the map CalnolinPrintService returns.
     */
    public final ArrayList<String> getSelectedMediaSizes() {
        return CalnolinPrintService.getSelectedAdditionalMedia(requireActivity()).get(printerKey);

    }
}
