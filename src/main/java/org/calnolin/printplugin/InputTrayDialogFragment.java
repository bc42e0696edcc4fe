/*
 * Shows a single-choice dialog of input trays for the advanced print options screen and writes the
 * chosen tray back into that activity's job options. Tray ids, per-tray media size names and the
 * current tray come in the fragment arguments, and onCreateDialog turns them into one summary line
 * per tray. onDismiss maps the picked index back into the same two argument lists, so those lists
 * must be parallel and of equal length. A pick only sets a flag and dismisses; onDismiss applies
 * the tray, sets the media size and refreshes the activity's views.
 */
package org.calnolin.printplugin;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.calnolin.printlibrary.MediaSizeMappings;
import org.calnolin.printlibrary.Options;

public final class InputTrayDialogFragment extends DialogFragment {
    private ListView inputTrayList;
    private int selectedIndex;
    private String[] summaries;
    private ArrayList<String> mediaSizeNames;
    private ArrayList<Integer> trayIds;
    /**
     * Set only when the user taps an entry, so dismissing without a pick leaves the activity's
     * options untouched.
     */
    private boolean changed = false;

    private List<String> trayNames(List<Integer> trayIds) {
        List<String> names = new ArrayList<>();

        for (int entry : trayIds) {
            names.add(getString(PrintAttributeLabels.inputTrays.get(entry)));
        }

        return names;
    }

    /**
     * Builds labels for the available tray options in order, using "UNKNOWN" for trays missing
     * from the map; for available [1, 2] and map {1: "Main"} the result is ["Main", "UNKNOWN"].
     */
    static List<String> buildTrayLabels(Options<Integer> inputTrays, Map<Integer, String> trayNames) {
        List<String> trayLabels = new ArrayList<>();

        for (int tray : inputTrays.getAvailable()) {
            if (trayNames.containsKey(tray)) {
                trayLabels.add(trayNames.get(tray));
            } else {
                trayLabels.add("UNKNOWN");
            }
        }

        return trayLabels;
    }

    private void buildSummaries(ArrayList<String> trayNames, ArrayList<String> mediaSizes) {
        summaries = new String[trayNames.size()];
        // The first entry shows only the tray name and later ones combine name and media size; for
        // names [A, B] and sizes [x, y], size x is never shown. An empty tray list throws here.
        summaries[0] = trayNames.get(0);

        for (int i = 1; i < trayNames.size(); i++) {
            summaries[i] = getString(R.string.calnolin_input_tray_summary, trayNames.get(i), mediaSizes.get(i));
        }
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.calnolin_input_tray_dialog, null);
        inputTrayList = view.findViewById(R.id.input_tray_supported_list);

        trayIds = getArguments().getIntegerArrayList("inputTrayList");
        mediaSizeNames = getArguments().getStringArrayList("mediaSizeInTray");

        ArrayList<String> trayNames = new ArrayList<>(trayNames(trayIds));
        PackageManager pm = getActivity().getPackageManager();
        ArrayList<String> mediaSizes = new ArrayList<>();

        for (String mediaSize : mediaSizeNames) {
            if (!mediaSize.equals("UNKNOWN")) {
                mediaSizes.add(MediaSizeMappings.getInstance(getActivity()).getMediaSize(mediaSize).getLabel(pm));
            } else {
                mediaSizes.add(getString(R.string.calnolin_input_tray_unknown));
            }
        }

        buildSummaries(trayNames, mediaSizes);

        // Preselects the tray whose label matches the current tray from the arguments; if none
        // matches, indexOf gives -1 and no item starts checked.
        selectedIndex = trayNames.indexOf(getString(PrintAttributeLabels.inputTrays.get(getArguments().getInt("inputTray"))));

        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.calnolin_input_tray)
                .setSingleChoiceItems(summaries, selectedIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        selectedIndex = whichButton;
                        changed = true;
                        dialog.dismiss();
                    }
                }).show();

        alertDialog.setCanceledOnTouchOutside(true);
        inputTrayList.setEnabled(true);

        return alertDialog;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        if (changed) {
            AdvancedPrintOptionsActivity activity = (AdvancedPrintOptionsActivity) getActivity();

            int tray = trayIds.get(selectedIndex);
            String mediaSize = mediaSizeNames.get(selectedIndex);

            activity.jobOptions.setInputTraySelection(tray);

            // A tray marked "UNKNOWN" takes its media size from the print job's current attributes
            // instead.
            if (!mediaSize.equals("UNKNOWN")) {
                activity.jobOptions.getMediaSize().setSelection(mediaSize);
            } else {
                activity.jobOptions.getMediaSize().setSelection(
                        activity.mediaSizeMappings.getMediaSizeName(
                                activity.printJobInfo.getAttributes().getMediaSize().getId()));
            }

            activity.refreshViews();
            dismiss();
        }
    }

}
