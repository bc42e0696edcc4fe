/*
 * Maps each media type value to the string resource for its label, kept in the order the labels
 * are shown.
 */
package app.ui2;

import java.util.LinkedHashMap;

import org.calnolin.printplugin.R;

// 媒体类型取值与其显示文字的对应 按显示顺序排列
public final class MediaTypeLabels2 extends LinkedHashMap<Integer, Integer>
{
	public MediaTypeLabels2()
	{
		// A LinkedHashMap iterates in insertion order, so auto comes first and plain paper follows
		// the photo types even though its key is 0.
		put(11, R.string.calnolin_auto);
		put(6, R.string.calnolin_photo_glossy);
		put(7, R.string.calnolin_semi_gloss);
		put(8, R.string.calnolin_high_gloss);
		put(5, R.string.calnolin_photo);
		put(0, R.string.calnolin_plain);
		put(1, R.string.calnolin_heavyweight);
		put(2, R.string.calnolin_lightweight);
		put(3, R.string.calnolin_letterhead);
		put(4, R.string.calnolin_color_paper);
		put(10, R.string.calnolin_transparency);
		put(9, R.string.calnolin_label);
	}
}
