/*
 * Static lookup tables that turn the integer value of a print setting into the string resource id
 * shown as its label. Each table is a HashMap filled by an anonymous-subclass initializer when the
 * class loads. A key means something only inside its own table: 3 is "none" for finishing, but
 * letterhead for media and draft for quality. A get with a key that isn't listed returns null, so
 * callers must allow for that.
 */
package org.calnolin.printplugin;

import android.annotation.SuppressLint;

import java.util.HashMap;
import java.util.Map;

public final class PrintAttributeLabels {
    /**
     * Staple positions for the page as it is. The generic "on" key here is 4, while punch uses 5
     * and fold uses 10.
     */
    @SuppressLint({"UseSparseArrays"})
    public static final Map<Integer, Integer> stapleLocations = new HashMap<Integer, Integer>() {{
        this.put(3, R.string.calnolin_finishing_none);
        this.put(4, R.string.calnolin_on);
        this.put(20, R.string.calnolin_staple_top_left);
        this.put(21, R.string.calnolin_staple_bottom_left);
        this.put(22, R.string.calnolin_staple_top_right);
        this.put(23, R.string.calnolin_staple_bottom_right);
        this.put(28, R.string.calnolin_staple_dual_left);
        this.put(29, R.string.calnolin_staple_dual_top);
        this.put(30, R.string.calnolin_staple_dual_right);
        this.put(31, R.string.calnolin_staple_dual_bottom);
    }};
    /**
     * The same keys as stapleLocations, with each corner and edge turned a quarter turn clockwise.
     * For example, key 20 reads top left above but top right here, and key 28 moves from left to
     * top. The "none" and "on" keys keep their labels.
     */
    @SuppressLint({"UseSparseArrays"})
    public static final Map<Integer, Integer> stapleLocationsRotated = new HashMap<Integer, Integer>() {{
        this.put(3, R.string.calnolin_finishing_none);
        this.put(4, R.string.calnolin_on);
        this.put(20, R.string.calnolin_staple_top_right);
        this.put(21, R.string.calnolin_staple_top_left);
        this.put(22, R.string.calnolin_staple_bottom_right);
        this.put(23, R.string.calnolin_staple_bottom_left);
        this.put(28, R.string.calnolin_staple_dual_top);
        this.put(29, R.string.calnolin_staple_dual_right);
        this.put(30, R.string.calnolin_staple_dual_bottom);
        this.put(31, R.string.calnolin_staple_dual_left);
    }};
    /**
     * Keys 74 to 89 come in four groups of four (dual, triple, quad, multiple), each ordered left,
     * top, right, bottom. Quad right is therefore 74 + 8 + 2 = 84.
     */
    @SuppressLint({"UseSparseArrays"})
    public static final Map<Integer, Integer> punchLocations = new HashMap<Integer, Integer>() {{
        this.put(3, R.string.calnolin_finishing_none);
        this.put(5, R.string.calnolin_on);
        this.put(74, R.string.calnolin_punch_dual_left);
        this.put(75, R.string.calnolin_punch_dual_top);
        this.put(76, R.string.calnolin_punch_dual_right);
        this.put(77, R.string.calnolin_punch_dual_bottom);
        this.put(78, R.string.calnolin_punch_triple_left);
        this.put(79, R.string.calnolin_punch_triple_top);
        this.put(80, R.string.calnolin_punch_triple_right);
        this.put(81, R.string.calnolin_punch_triple_bottom);
        this.put(82, R.string.calnolin_punch_quad_left);
        this.put(83, R.string.calnolin_punch_quad_top);
        this.put(84, R.string.calnolin_punch_quad_right);
        this.put(85, R.string.calnolin_punch_quad_bottom);
        this.put(86, R.string.calnolin_punch_multiple_left);
        this.put(87, R.string.calnolin_punch_multiple_top);
        this.put(88, R.string.calnolin_punch_multiple_right);
        this.put(89, R.string.calnolin_punch_multiple_bottom);
    }};
    /**
     * Each punch key is shifted a quarter turn clockwise, in the same way as
     * stapleLocationsRotated. For example, 74 reads dual top instead of dual left, and 77 reads
     * dual left instead of dual bottom.
     */
    @SuppressLint({"UseSparseArrays"})
    public static final Map<Integer, Integer> punchLocationsRotated = new HashMap<Integer, Integer>() {{
        this.put(3, R.string.calnolin_finishing_none);
        this.put(5, R.string.calnolin_on);
        this.put(74, R.string.calnolin_punch_dual_top);
        this.put(75, R.string.calnolin_punch_dual_right);
        this.put(76, R.string.calnolin_punch_dual_bottom);
        this.put(77, R.string.calnolin_punch_dual_left);
        this.put(78, R.string.calnolin_punch_triple_top);
        this.put(79, R.string.calnolin_punch_triple_right);
        this.put(80, R.string.calnolin_punch_triple_bottom);
        this.put(81, R.string.calnolin_punch_triple_left);
        this.put(82, R.string.calnolin_punch_quad_top);
        this.put(83, R.string.calnolin_punch_quad_right);
        this.put(84, R.string.calnolin_punch_quad_bottom);
        this.put(85, R.string.calnolin_punch_quad_left);
        this.put(86, R.string.calnolin_punch_multiple_top);
        this.put(87, R.string.calnolin_punch_multiple_right);
        this.put(88, R.string.calnolin_punch_multiple_bottom);
        this.put(89, R.string.calnolin_punch_multiple_left);
    }};
    /**
     * The fold keys are not contiguous. Any value between the listed ones, such as 94, has no
     * label.
     */
    @SuppressLint({"UseSparseArrays"})
    public static final Map<Integer, Integer> foldTypes = new HashMap<Integer, Integer>() {{
        this.put(3, R.string.calnolin_finishing_none);
        this.put(10, R.string.calnolin_on);
        this.put(93, R.string.calnolin_fold_half);
        this.put(96, R.string.calnolin_fold_letter);
        this.put(97, R.string.calnolin_fold_parallel);
        this.put(100, R.string.calnolin_fold_z);
        this.put(101, R.string.calnolin_fold_engineering_z);
    }};
    /**
     * Boolean keys, so the SparseArray lint warning that the Integer-keyed tables suppress does
     * not arise here.
     */
    public static final Map<Boolean, Integer> toggleLabels = new HashMap<Boolean, Integer>() {{
        this.put(false, R.string.calnolin_off);
        this.put(true, R.string.calnolin_on);
    }};
    /**
     * Key 3 is "none", as in the finishing tables.
     */
    @SuppressLint({"UseSparseArrays"})
    public static final Map<Integer, Integer> bindingTypes = new HashMap<Integer, Integer>() {{
        this.put(3, R.string.calnolin_finishing_none);
        this.put(7, R.string.calnolin_bind);
        this.put(8, R.string.calnolin_saddle_stitch);
        this.put(14, R.string.calnolin_jog_offset);
    }};
    /**
     * The media keys run without gaps from 0 to 10, and plain paper is 0.
     */
    @SuppressLint({"UseSparseArrays"})
    public static final Map<Integer, Integer> mediaTypes = new HashMap<Integer, Integer>() {{
        this.put(0, R.string.calnolin_plain);
        this.put(1, R.string.calnolin_heavyweight);
        this.put(2, R.string.calnolin_lightweight);
        this.put(3, R.string.calnolin_letterhead);
        this.put(4, R.string.calnolin_color_paper);
        this.put(5, R.string.calnolin_photo);
        this.put(6, R.string.calnolin_photo_glossy);
        this.put(7, R.string.calnolin_semi_gloss);
        this.put(8, R.string.calnolin_high_gloss);
        this.put(9, R.string.calnolin_label);
        this.put(10, R.string.calnolin_transparency);
    }};
    /**
     * The key is the page count itself, so 4 gives the "4 in 1" label. A count of 1 is shown as
     * none, and counts such as 3 have no label.
     */
    @SuppressLint({"UseSparseArrays"})
    public static final Map<Integer, Integer> pagesPerSheet = new HashMap<Integer, Integer>() {{
        this.put(1, R.string.calnolin_none);
        this.put(2, R.string.calnolin_2in1);
        this.put(4, R.string.calnolin_4in1);
        this.put(6, R.string.calnolin_6in1);
        this.put(8, R.string.calnolin_8in1);
        this.put(9, R.string.calnolin_9in1);
        this.put(12, R.string.calnolin_12in1);
        this.put(16, R.string.calnolin_16in1);
    }};
    /**
     * 0 is one-sided. 1 and 2 are the two two-sided flips, along the long and the short edge.
     */
    @SuppressLint({"UseSparseArrays"})
    public static final Map<Integer, Integer> duplexModes = new HashMap<Integer, Integer>() {{
        this.put(0, R.string.calnolin_simplex);
        this.put(1, R.string.calnolin_duplex_long);
        this.put(2, R.string.calnolin_duplex_short);
    }};
    /**
     * 0 is monochrome and 1 is colour. No other value has a label.
     */
    @SuppressLint({"UseSparseArrays"})
    public static final Map<Integer, Integer> colorModes = new HashMap<Integer, Integer>() {{
        this.put(0, R.string.calnolin_monochrome);
        this.put(1, R.string.calnolin_color);
    }};
    /**
     * The quality keys start at 3, so 0 to 2 have no label.
     */
    @SuppressLint({"UseSparseArrays"})
    public static final Map<Integer, Integer> printQualities = new HashMap<Integer, Integer>() {{
        this.put(3, R.string.calnolin_print_quality_draft);
        this.put(4, R.string.calnolin_print_quality_normal);
        this.put(5, R.string.calnolin_print_quality_high);
    }};
    /**
     * Numbered trays sit at their number plus 6. Tray 1 is key 7 and tray 3 is key 9. Keys 1 to 6
     * are the named trays.
     */
    @SuppressLint({"UseSparseArrays"})
    public static final Map<Integer, Integer> inputTrays = new HashMap<Integer, Integer>() {{
        this.put(1, R.string.calnolin_input_auto_tray);
        this.put(2, R.string.calnolin_input_bypass_tray);
        this.put(3, R.string.calnolin_input_hagaki_tray);
        this.put(4, R.string.calnolin_input_large_capacity_tray);
        this.put(5, R.string.calnolin_input_manual_tray);
        this.put(6, R.string.calnolin_input_photo_tray);
        this.put(7, R.string.calnolin_input_tray1);
        this.put(8, R.string.calnolin_input_tray2);
        this.put(9, R.string.calnolin_input_tray3);
        this.put(10, R.string.calnolin_input_tray4);
        this.put(11, R.string.calnolin_input_tray5);
        this.put(12, R.string.calnolin_input_tray6);
        this.put(13, R.string.calnolin_input_tray7);
        this.put(14, R.string.calnolin_input_tray8);
        this.put(15, R.string.calnolin_input_tray9);
        this.put(16, R.string.calnolin_input_tray10);
    }};
}
