/*
 * Supplies rows for a single-choice tray list: each row shows a tray name rendered from HTML, a
 * radio button checked only at the preset position, and an error line when the name contains the
 * unsupported-media text.
 */
package app.ui2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import org.calnolin.printplugin.PrintServiceUtils;
import org.calnolin.printplugin.R;

public final class MediaTrayAdapter extends BaseAdapter {
    public final Context context;
    public final String[] trays;

    /**
     * Fixed at construction, so showing a different checked row takes a new adapter.
     */
    public final int selectedIndex;

    public MediaTrayAdapter(Context context, String[] trays, int selectedIndex) {
        this.context = context;
        this.trays = trays;
        this.selectedIndex = selectedIndex;
    }

    @Override
    public int getCount() {
        return trays.length;
    }

    @Override
    public Object getItem(int position) {
        return trays[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    @SuppressLint("ViewHolder")
    public View getView(final int index, View convertView, ViewGroup parent) {
        // A fresh row is inflated on every call and convertView is not reused, so each row is
        // built from scratch.
        View v = LayoutInflater.from(context).inflate(R.layout.custom_list_item, parent, false);
        RadioButton rb = v.findViewById(R.id.radioButton);
        TextView tv = v.findViewById(R.id.trayNameTxt);
        TextView errTv = v.findViewById(R.id.errorTxt);

        String tag = PrintServiceUtils.defaultCharsetName;

        // Tray names may carry HTML markup; flag 0 selects the legacy parsing mode.
        tv.setText(Html.fromHtml(trays[index], 0));

        // Show error for unsupported Tray
        if (trays[index].contains(context.getString(R.string.calnolin_unsupported_media_size))) {
            errTv.setText(context.getString(R.string.calnolin_input_tray_error_msg));
            // A non-null empty message makes the text view show its error icon.
            errTv.setError("");
            errTv.setVisibility(View.VISIBLE);
        } else {
            errTv.setVisibility(View.GONE);
        }

        // For example, selectedIndex 2 checks only the third row.
        rb.setChecked(index == selectedIndex);

        return v;
    }
}
