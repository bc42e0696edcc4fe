/*
 * Paints a row of coloured rounded bars, one per ScoredValue, each as wide as its scale percent of
 * the view width, and then lets the normal seek bar draw on top.
 */
package org.calnolin.printplugin;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSeekBar;

import java.util.ArrayList;

import app.ui2.ScoredValue;

public class CustomSeekBar extends AppCompatSeekBar {

    public ArrayList<ScoredValue> segments;
    public Paint paint;
    public RectF rect;

    public CustomSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Draws each segment as a rounded rectangle proportional to its scale
    @Override
    public final void onDraw(Canvas c) {
        // With no segments nothing is drawn, not even the seek bar itself, because super.onDraw is
        // skipped.
        if (segments.size() <= 0) {
            return;
        }

        int width = getWidth();
        int height = getHeight();
        int left = 6, right;

        for (int i = 0; i < segments.size(); i++) {
            // In a two-segment bar, a zero-scale segment draws nothing and the other one starts at
            // 0 instead of 6.
            if (segments.size() == 2 && segments.get(i).scale == 0.0f) {
                left = 0;
                continue;
            }

            ScoredValue val = segments.get(i);
            paint.setColor(val.value);

            // For example, width 400 and scale 25 give 100 px, so a first segment spans 6 to 106.
            right = left + (int) ((val.scale * width) / 100.0f);

            // The last segment is stretched to the full width, which absorbs the rounding lost in
            // the int casts.
            if (i == segments.size() - 1 && right != width) {
                right = width;
            }

            if (segments.size() == 2)
                rect.set(left, 5, right-10, height - 5);
            else
                rect.set(left, 5, right, height - 5);

            c.drawRoundRect(rect, 10, 10, paint);

            left = right;
        }

        super.onDraw(c);
    }
}
