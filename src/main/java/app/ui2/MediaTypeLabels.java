/*
 * Maps integer media-type codes to the string resources that label them.
 */
package app.ui2;

import java.util.LinkedHashMap;

import org.calnolin.printplugin.R;

/**
 * As a LinkedHashMap, iteration follows the put order below rather than numeric order: 11 first,
 * then 0 to 4, 6 to 8, 5, 10 and 9. A code with no entry gives null from get.
 */
public final class MediaTypeLabels extends LinkedHashMap<Integer, Integer> {
    public MediaTypeLabels() {
        put(11, Integer.valueOf(R.string.calnolin_auto));
        put(0, Integer.valueOf(R.string.calnolin_plain));
        put(1, Integer.valueOf(R.string.calnolin_heavyweight));
        put(2, Integer.valueOf(R.string.calnolin_lightweight));
        put(3, Integer.valueOf(R.string.calnolin_letterhead));
        put(4, Integer.valueOf(R.string.calnolin_color_paper));
        put(6, Integer.valueOf(R.string.calnolin_photo_glossy));
        put(7, Integer.valueOf(R.string.calnolin_semi_gloss));
        put(8, Integer.valueOf(R.string.calnolin_high_gloss));
        put(5, Integer.valueOf(R.string.calnolin_photo));
        put(10, Integer.valueOf(R.string.calnolin_transparency));
        put(9, Integer.valueOf(R.string.calnolin_label));
    }
}
