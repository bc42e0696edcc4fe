/*
 * Handles the confirm button of the additional-media dialog. It rewrites the per-printer media
 * selection kept in default shared preferences, logs an analytics event and notifies the dialog's
 * listener. The stored value maps each printer key to a list of media names. It is read through
 * CalnolinPrintService, edited for this one printer and written back whole as JSON.
 */
package app.ui2;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Map;

import androidx.preference.PreferenceManager;

import com.google.gson.Gson;

import org.calnolin.printplugin.AdditionalMediaDialog;
import org.calnolin.printplugin.CalnolinPrintService;
import org.calnolin.printplugin.R;

public final class AdditionalMediaClickListener implements DialogInterface.OnClickListener {
    public final AdditionalMediaDialog activity;
    /**
     * Parallel to mediaNames: checkedItems[i] says whether mediaNames.get(i) is chosen, so
     * mediaNames needs at least as many entries as this array.
     */
    public final boolean[] checkedItems;
    public final ArrayList mediaNames;
    public final int[] selectedIndices;

    public AdditionalMediaClickListener(AdditionalMediaDialog dialog, int[] selectedIndices, boolean[] checkedItems, ArrayList mediaNames) {
        this.activity = dialog;
        this.selectedIndices = selectedIndices;
        this.checkedItems = checkedItems;
        this.mediaNames = mediaNames;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        AdditionalMediaDialog additionalMediaDialog = this.activity;
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(additionalMediaDialog.getContext()).edit();
        String printerKey = additionalMediaDialog.printerKey;
        Map additionalMediaMap = CalnolinPrintService.getSelectedAdditionalMedia(additionalMediaDialog.getContext());
        int[] selection = this.selectedIndices;
        // A positive first element stores the checked names. For example, checked
        // {true,false,true} with names {A,B,C} gives [A,C]. Zero or less removes this printer's
        // entry from the map instead.
        if (selection[0] > 0) {
            ArrayList selectedMedia = new ArrayList();
            int index = 0;
            while (true) {
                boolean[] checked = this.checkedItems;
                if (index >= checked.length) {
                    break;
                }
                if (checked[index]) {
                    selectedMedia.add((String) this.mediaNames.get(index));
                }
                index++;
            }
            additionalMediaMap.put(printerKey, selectedMedia);
        } else {
            additionalMediaMap.remove(printerKey);
        }
        // The whole map, including other printers' entries, is serialized with Gson and saved
        // asynchronously by apply().
        edit.putString(additionalMediaDialog.getString(R.string.preference__key_selected_additional_media_map), new Gson().toJson(additionalMediaMap)
).apply();
        // Logs how many media sizes the dialog reports, counting a null result as 0.
        int selectionCount = additionalMediaDialog.getSelectedMediaSizes() != null ? additionalMediaDialog.getSelectedMediaSizes().size() : 0;
        Bundle bundle = new Bundle();
        bundle.putInt("event_additional_media_selection", selectionCount);
        additionalMediaDialog.analytics.logEvent(bundle, "event_additional_media");
        AdditionalMediaDialog.MediaSelectionListener mediaSelectionListener = additionalMediaDialog.listener;
        if (mediaSelectionListener != null) {
            mediaSelectionListener.onMediaSizesSelected(additionalMediaDialog.getSelectedMediaSizes());
        }
    }
}
