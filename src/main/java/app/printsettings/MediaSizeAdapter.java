/*
 * Lists input trays with the paper size loaded in each, one line per tray. Tray keys come from the
 * map of tray key to media name and are sorted by CalnolinJobOptions.TRAY_NUMBER_ORDER. Each bind
 * turns a key into a display name and a summary string, which is then parsed as HTML. Only the
 * first two trays are shown unless showAll is set.
 */
package app.printsettings;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.calnolin.printlibrary.CalnolinJobOptions;
import org.calnolin.printlibrary.MediaSizeMappings;
import org.calnolin.printplugin.R;

import app.ui2.PrintOptionMaps;

public final class MediaSizeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public final Context context;
    public final PackageManager packageManager;
    public final Map<String, String> mediaLabels;
    public final ArrayList<String> sortedKeys;
    /**
     * Media size labels reported as detected; a null list becomes an empty one, so the contains
     * check in onBindViewHolder never meets null.
     */
    public List<String> selectedLabels;
    public boolean showAll;

    public MediaSizeAdapter(Context context, HashMap<String, String> mediaTypeEntries,
                            ArrayList<String> detectedMedia, boolean showAll) {
        this.context = context;
        this.showAll = showAll;
        packageManager = context.getPackageManager();
        mediaLabels = mediaTypeEntries;

        selectedLabels = detectedMedia != null ? detectedMedia : new ArrayList<>();

        sortedKeys = new ArrayList<>(mediaTypeEntries.keySet());
        Collections.sort(sortedKeys, CalnolinJobOptions.TRAY_NUMBER_ORDER);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.item_media, parent, false);
        return new MediaViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        MediaViewHolder vh = (MediaViewHolder) holder;
        TextView tvx = vh.itemView.findViewById(R.id.mediaName);
        // The raw key is shown as the tray name unless PrintOptionMaps.inputTray maps it to a
        // string resource.
        String trayName = sortedKeys.get(position);
        if (PrintOptionMaps.inputTray.containsKey(sortedKeys.get(position))) {
            trayName = context.getString(PrintOptionMaps.inputTray.get(sortedKeys.get(position)));
        }

        // A tray whose media is "UNKNOWN" gets the roll summary when its key contains "roll", and
        // the red unsupported summary otherwise; known media is looked up by name to get its
        // label.
        String sizeLabel;
        // set different text if it is a roll
        if (sortedKeys.get(position).contains("roll") && mediaLabels.get(sortedKeys.get(position))
                .equals("UNKNOWN")) {
            sizeLabel = context.getString(R.string.calnolin_input_tray_summary, trayName, context
                    .getString(R.string.calnolin_roll_media_size));
        } else if (mediaLabels.get(sortedKeys.get(position)).equals("UNKNOWN")) {
            sizeLabel = context.getString(R.string.calnolin_input_tray_summary_red, trayName, context
                    .getString(R.string.calnolin_unsupported_media_size));
        } else {
            sizeLabel = MediaSizeMappings.getInstance(context).getMediaSize(
                    mediaLabels.get(sortedKeys.get(position))).getLabel(packageManager);
            // An additional size name counts as supported only if it is also among the detected
            // labels; a label listed by getAdditionalMediaSizeNames but missing from
            // selectedLabels is shown as unsupported instead of by name.
            if (MediaSizeMappings.getInstance(context).getAdditionalMediaSizeNames().contains
                    (sizeLabel) && !selectedLabels.contains(sizeLabel)) {
                sizeLabel = context.getString(R.string.calnolin_input_tray_summary_red, trayName,
                        context.getString(R.string.calnolin_unsupported_media_size));
            } else {
                sizeLabel = context.getString(R.string.calnolin_input_tray_summary, trayName,
                        sizeLabel);
            }
        }

        tvx.setText(Html.fromHtml(sizeLabel, 0));
    }

    @Override
    public int getItemCount() {
        // Caps the list at two rows while collapsed: 5 keys give 2 and 1 key gives 1, while with
        // showAll set 5 keys give 5.
        if (sortedKeys.size() >= 2 && !showAll) {
            return 2;
        } else {
            return sortedKeys.size();
        }
    }

    public final class MediaViewHolder extends RecyclerView.ViewHolder {

        public final View itemView;

        public MediaViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
        }
    }
}
