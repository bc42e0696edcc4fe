/*
 * Draws one read-only segmented bar for each PrintDetails item and shows a warning icon when the
 * filled length is at or below the item's threshold. Each bind splits the item's summary on "#"
 * into colour codes and turns each code into a segment of equal width. It ends the list with a
 * zero-width transparent segment, then hands the segments, a new Paint and a new RectF to the
 * CustomSeekBar before redrawing it.
 */
package app.printsettings;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.calnolin.printplugin.CustomSeekBar;
import org.calnolin.printplugin.R;

import app.ui2.PrintDetails;
import app.ui2.ScoredValue;

public final class SeekBarMarkerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * markerValues, seekBar and warningImage are replaced on every bind, so they refer only to the
     * most recently bound row.
     */
    public ArrayList<ScoredValue> markerValues;
    public CustomSeekBar seekBar;
    public final ArrayList<PrintDetails> markerItems;
    public ImageView warningImage;

    public SeekBarMarkerAdapter(ArrayList<PrintDetails> items) {
        markerItems = items;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.item_marker_type, parent, false);
        return new MarkerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        MarkerViewHolder vh = (MarkerViewHolder) holder;
        warningImage = vh.itemView.findViewById(R.id.warningImage);
        seekBar = (CustomSeekBar) vh.itemView.findViewById(R.id.mSeekbar);
        markerValues = new ArrayList<>();
        String[] sliceColors = markerItems.get(position).summary.split("#");
        int warningLevel = markerItems.get(position).iconRes;
        int filledLength = markerItems.get(position).order;
        for (int i = 1; i < sliceColors.length; i++) {
            ScoredValue v = new ScoredValue();
            // Integer division splits the filled length evenly: "#FF0000#00FF00" splits into three
            // parts and the empty first part is skipped, so with order 75 each of the two segments
            // gets scale 37.
            v.scale = filledLength / (sliceColors.length - 1);
            v.value = Color.parseColor("#" + sliceColors[i]);
            markerValues.add(v);
        }

        ScoredValue endValue = new ScoredValue();
        endValue.scale = 0;
        endValue.value = Color.TRANSPARENT;

        markerValues.add(endValue);

        seekBar.segments = markerValues;
        seekBar.paint = new Paint();
        seekBar.rect = new RectF();
        seekBar.invalidate();
        seekBar.setEnabled(false);
        // iconRes serves as the warning threshold: order 20 with iconRes 25 shows the icon, while
        // order 30 hides it but keeps its space.
        if (filledLength <= warningLevel) {
            warningImage.setVisibility(View.VISIBLE);
        } else {
            warningImage.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return markerItems.size();
    }

    public final class MarkerViewHolder extends RecyclerView.ViewHolder {

        public final View itemView;

        public MarkerViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
        }
    }
}
