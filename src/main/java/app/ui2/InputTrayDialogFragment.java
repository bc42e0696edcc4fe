/*
 * Shows a single-choice dialog of the printer's input trays. After a tray is picked, it writes
 * that tray and its loaded media size into the AdvancedPrintOptionsActivity's current options.
 * onCreateDialog builds one label per tray from the argument lists "inputTrayList" and
 * "mediaSizeInTray", which are read as parallel lists indexed by row. InputTraySelectListener
 * records the picked row and sets trayChanged. onDismiss applies the choice only when that flag is
 * set.
 */
package app.ui2;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

import org.calnolin.printlibrary.MediaSizeMappings;
import org.calnolin.printplugin.AdvancedPrintOptionsActivity;
import org.calnolin.printplugin.R;

public class InputTrayDialogFragment extends DialogFragment {
    public ListView trayList;
    public MediaTrayAdapter trayAdapter;
    public ArrayList<String> trayNames;
    public ArrayList<String> mediaSizeNames;
    public String[] inputTrayLabels;
    public int selectedTray;
    public boolean trayChanged = false;

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        View layout = getActivity().getLayoutInflater().inflate(R.layout.calnolin_input_tray_dialog, null);
        trayList  = layout.findViewById(R.id.input_tray_supported_list);
        trayNames = arguments.getStringArrayList("inputTrayList");
        mediaSizeNames = arguments.getStringArrayList("mediaSizeInTray");

        ArrayList<String> inputTrays = new ArrayList<>();

        // Tray keywords that have an entry in PrintOptionMaps.inputTray are shown as that string
        // resource; any other keyword is shown as it is.
        for (int i = 0; i < trayNames.size(); i++) {
            if (PrintOptionMaps.inputTray.containsKey(trayNames.get(i))) {
                inputTrays.add(getString(PrintOptionMaps.inputTray.get(trayNames.get(i))));
            } else {
                inputTrays.add(trayNames.get(i));
            }
        }

        PackageManager pm = getActivity().getPackageManager();

        ArrayList<String> mediaSizes = new ArrayList<>();
        // The order of checks matters: "EMPTY" maps to unknown, anything containing "roll" maps to
        // roll, and "UNKNOWN" maps to unsupported, so only the remaining keywords are looked up in
        // MediaSizeMappings.
        for (String mediaSizeName : mediaSizeNames) {
            if (mediaSizeName.equals("EMPTY")) {
                mediaSizes.add(getString(R.string.calnolin_unknown_media_size));
            } else if (mediaSizeName.contains("roll")) {
                mediaSizes.add(getString(R.string.calnolin_roll_media_size));
            } else if (!mediaSizeName.equals("UNKNOWN")) {
                MediaSizeMappings print2ProMediaSizeMappings = MediaSizeMappings.getInstance(getActivity());
                mediaSizes.add(print2ProMediaSizeMappings.getMediaSize(mediaSizeName).getLabel(pm));
            } else {
                mediaSizes.add(getString(R.string.calnolin_unsupported_media_size));
            }
        }

        // Row 0 shows only its tray name with no media size, while rows 1 onward join tray and
        // size through calnolin_input_tray_summary. Both lists need at least one entry or index 0
        // throws, and mediaSizes must be at least as long as inputTrays.
        inputTrayLabels  = new String[inputTrays.size()];
        inputTrayLabels [0] = inputTrays.get(0);
        for(int i=1;i<inputTrays.size();i++) {
            inputTrayLabels[i] = getString(R.string.calnolin_input_tray_summary, inputTrays.get(i),mediaSizes.get(i));
        }
        // The "inputTray" argument is the preselected row index, given both to the adapter and as
        // the dialog's checked item.
        selectedTray = arguments.getInt("inputTray");

        trayAdapter = new MediaTrayAdapter( getActivity().getApplicationContext(),
            inputTrayLabels,
            selectedTray);
        AlertDialog.Builder aVar = new AlertDialog.Builder(getActivity());

        aVar.setTitle(R.string.calnolin_input_tray);
        ListAdapter listAdapter = trayAdapter;
        int i     = selectedTray;
        InputTraySelectListener inputTrayListener = new InputTraySelectListener(this);
        aVar.setSingleChoiceItems(listAdapter, i, inputTrayListener);
        Dialog d = aVar.show();
        // A touch outside cancels without a selection, so trayChanged stays false and onDismiss
        // changes nothing.
        d.setCanceledOnTouchOutside(true);
        trayList.setEnabled(true);

        return d;
    }

    @Override
    public final void onDismiss(DialogInterface dlgIf) {
        super.onDismiss(dlgIf);
        if (trayChanged) {
            AdvancedPrintOptionsActivity activity = (AdvancedPrintOptionsActivity)getActivity();
            // selectedTray indexes both parallel lists, so picking row 2 sets the tray to
            // trayNames[2] and the media to mediaSizeNames[2].
            String inputTrayKeyword = trayNames.get(selectedTray);
            String mediaSizeKeyword = mediaSizeNames.get(selectedTray);
            activity.currentOptions.setInputTraySelection(inputTrayKeyword);
            // "EMPTY", "UNKNOWN" and any keyword containing "roll" fall back to the media size already in the print
            // job's attributes. Any other keyword is set directly.
            if(mediaSizeKeyword.equals("EMPTY") ||
                    mediaSizeKeyword.equals("UNKNOWN") || mediaSizeKeyword.contains("roll"))
                activity.currentOptions.getMediaSize().setSelection(activity.mapping.getMediaSizeName(activity.printJobInfo.getAttributes().getMediaSize().getId()));
            else
                activity.currentOptions.getMediaSize().setSelection(mediaSizeKeyword);
            activity.analytics.logEventWithParam("option_selection",
                    "action", "optionsInputTray");
            // Redraws the activity's option rows so the new tray and size become visible.
            activity.refreshOptionViews();
            dismiss();

        }
    }
}
