/*
 * Lookup tables from numeric or string option values to string resource ids used as display labels
 * for finishing, page layout, duplex, color, quality and tray options. Each table is a HashMap
 * subclass filled in its constructor and exposed as a public static field shared by all callers.
 * Callers read a label with get and receive null for any value without an entry.
 */
package app.ui2;

import android.annotation.SuppressLint;

import java.util.HashMap;
import java.util.Map;

import org.calnolin.printplugin.R;

public final class PrintOptionMaps {
    /**
     * The base staple table that stapleRight rotates; keys 3 and 4 give the none and on labels,
     * and the remaining keys give corner or edge labels.
     */
    public final static HashMap<Integer, Integer> stapleLeft = new StapleLeftMap();

    /**
     * Lint's suggestion to use SparseArray for Integer keys is suppressed so that each table keeps
     * the HashMap type of its field.
     */
    @SuppressLint("UseSparseArrays")
    static class StapleLeftMap extends HashMap<Integer, Integer> {
        /**
         * Entries are added once, when the static field is initialized, and every later get sees
         * this same instance; a put made at runtime would change the label for every caller.
         */
        StapleLeftMap() {
            put(3, R.string.calnolin_finishing_none);
            put(4, R.string.calnolin_on);
            // Keys 20 to 23 are the four corners, reading top-left, bottom-left, top-right and
            // bottom-right in this table.
            put(20, R.string.calnolin_staple_top_left);
            put(21, R.string.calnolin_staple_bottom_left);
            put(22, R.string.calnolin_staple_top_right);
            put(23, R.string.calnolin_staple_bottom_right);
            // Keys 28 to 31 are the two-staple edges, ordered left, top, right, bottom in this
            // table.
            put(28, R.string.calnolin_staple_dual_left);
            put(29, R.string.calnolin_staple_dual_top);
            put(30, R.string.calnolin_staple_dual_right);
            put(31, R.string.calnolin_staple_dual_bottom);
        }
    }

    /**
     * Same keys as stapleLeft, with each position label turned a quarter turn clockwise: key 20
     * reads top-left there but top-right here, and key 28 reads dual-left there but dual-top here.
     */
    public final static HashMap<Integer, Integer> stapleRight = new StapleRightMap();

    @SuppressLint("UseSparseArrays")
    static class StapleRightMap extends HashMap<Integer, Integer> {
        StapleRightMap() {
            put(3, R.string.calnolin_finishing_none);
            put(4, R.string.calnolin_on);
            // Compared with StapleLeftMap, each corner moves one step clockwise: top-left becomes
            // top-right, bottom-left becomes top-left, top-right becomes bottom-right and
            // bottom-right becomes bottom-left.
            put(20, R.string.calnolin_staple_top_right);
            put(21, R.string.calnolin_staple_top_left);
            put(22, R.string.calnolin_staple_bottom_right);
            put(23, R.string.calnolin_staple_bottom_left);
            put(28, R.string.calnolin_staple_dual_top);
            put(29, R.string.calnolin_staple_dual_right);
            put(30, R.string.calnolin_staple_dual_bottom);
            put(31, R.string.calnolin_staple_dual_left);
        }
    }

    /**
     * The base punch table that punchTop rotates; key 3 gives none and keys 74 to 89 give hole-set
     * labels on each edge.
     */
    public final static HashMap<Integer, Integer> punchLeft = new PunchLeftMap();

    @SuppressLint("UseSparseArrays")
    static class PunchLeftMap extends HashMap<Integer, Integer> {
        PunchLeftMap() {
            put(3, R.string.calnolin_finishing_none);
            // The on label uses key 5 here, so get(4) on a punch table returns null even though 4
            // is the on key for the staple tables.
            put(5, R.string.calnolin_on);
            // Each group of four keys covers one hole count and cycles left, top, right, bottom:
            // 74 to 77 dual, 78 to 81 triple, 82 to 85 quad and 86 to 89 multiple.
            put(74, R.string.calnolin_punch_dual_left);
            put(75, R.string.calnolin_punch_dual_top);
            put(76, R.string.calnolin_punch_dual_right);
            put(77, R.string.calnolin_punch_dual_bottom);
            put(78, R.string.calnolin_punch_triple_left);
            put(79, R.string.calnolin_punch_triple_top);
            put(80, R.string.calnolin_punch_triple_right);
            put(81, R.string.calnolin_punch_triple_bottom);
            put(82, R.string.calnolin_punch_quad_left);
            put(83, R.string.calnolin_punch_quad_top);
            put(84, R.string.calnolin_punch_quad_right);
            put(85, R.string.calnolin_punch_quad_bottom);
            put(86, R.string.calnolin_punch_multiple_left);
            put(87, R.string.calnolin_punch_multiple_top);
            put(88, R.string.calnolin_punch_multiple_right);
            put(89, R.string.calnolin_punch_multiple_bottom);
        }
    }

    /**
     * Same keys as punchLeft, with each edge label moved one step clockwise: key 74 reads
     * dual-left there but dual-top here, and key 77 reads dual-bottom there but dual-left here.
     */
    public final static HashMap<Integer, Integer> punchTop = new PunchTopMap();

    @SuppressLint("UseSparseArrays")
    static class PunchTopMap extends HashMap<Integer, Integer> {
        PunchTopMap() {
            put(3, R.string.calnolin_finishing_none);
            put(5, R.string.calnolin_on);
            // Each four-key group starts at top instead of left, so a given key names the edge one
            // step clockwise from punchLeft's label.
            put(74, R.string.calnolin_punch_dual_top);
            put(75, R.string.calnolin_punch_dual_right);
            put(76, R.string.calnolin_punch_dual_bottom);
            put(77, R.string.calnolin_punch_dual_left);
            put(78, R.string.calnolin_punch_triple_top);
            put(79, R.string.calnolin_punch_triple_right);
            put(80, R.string.calnolin_punch_triple_bottom);
            put(81, R.string.calnolin_punch_triple_left);
            put(82, R.string.calnolin_punch_quad_top);
            put(83, R.string.calnolin_punch_quad_right);
            put(84, R.string.calnolin_punch_quad_bottom);
            put(85, R.string.calnolin_punch_quad_left);
            put(86, R.string.calnolin_punch_multiple_top);
            put(87, R.string.calnolin_punch_multiple_right);
            put(88, R.string.calnolin_punch_multiple_bottom);
            put(89, R.string.calnolin_punch_multiple_left);
        }
    }

    /**
     * Fold labels, with key 10 for on and key 3 for none; the order of the put calls has no effect
     * because a HashMap keeps no order.
     */
    public final static HashMap<Integer, Integer> fold = new FoldMap();

    @SuppressLint("UseSparseArrays")
    static class FoldMap extends HashMap<Integer, Integer> {
        FoldMap() {
            put(3, R.string.calnolin_finishing_none);
            put(10, R.string.calnolin_on);
            // Fold styles use keys 93, 96, 97, 100 and 101; values 94, 95, 98 and 99 have no entry
            // and return null.
            put(93, R.string.calnolin_fold_half);
            put(96, R.string.calnolin_fold_letter);
            put(100, R.string.calnolin_fold_z);
            put(97, R.string.calnolin_fold_parallel);
            put(101, R.string.calnolin_fold_engineering_z);
        }
    }

    /**
     * Keyed by Boolean, so get(true) returns the on label and get(false) returns the off label.
     */
    public final static HashMap<Boolean, Integer> onOffLabels = new OnOffMap();

    static class OnOffMap extends HashMap<Boolean, Integer> {
        OnOffMap() {
            put(false, R.string.calnolin_off);
            put(true, R.string.calnolin_on);
        }
    }

    /**
     * Binding labels; key 3 shares the none label used by the staple, punch and fold tables.
     */
    public final static HashMap<Integer, Integer> binding = new BindingMap();

    @SuppressLint("UseSparseArrays")
    static class BindingMap extends HashMap<Integer, Integer> {
        BindingMap() {
            put(3, R.string.calnolin_finishing_none);
            put(7, R.string.calnolin_bind);
            put(8, R.string.calnolin_saddle_stitch);
            put(14, R.string.calnolin_jog_offset);
        }
    }

    /**
     * Keyed by the number of pages placed on one sheet: 4 gives the 4-in-1 label, and counts such
     * as 3 or 5 have no entry and yield null.
     */
    public final static HashMap<Integer, Integer> pagesPerSheet = new PagesPerSheetMap();

    @SuppressLint("UseSparseArrays")
    static class PagesPerSheetMap extends HashMap<Integer, Integer> {
        PagesPerSheetMap() {
            // A count of 1 gets the none label rather than an N-in-1 label.
            put(1, R.string.calnolin_none);
            put(2, R.string.calnolin_2in1);
            put(4, R.string.calnolin_4in1);
            put(6, R.string.calnolin_6in1);
            put(8, R.string.calnolin_8in1);
            put(9, R.string.calnolin_9in1);
            put(12, R.string.calnolin_12in1);
            put(16, R.string.calnolin_16in1);
        }
    }

    /**
     * Values 0, 1 and 2 give the simplex, long-edge duplex and short-edge duplex labels.
     */
    public final static HashMap<Integer, Integer> duplex = new DuplexMap();

    @SuppressLint("UseSparseArrays")
    static class DuplexMap extends HashMap<Integer, Integer> {
        DuplexMap() {
            put(0, R.string.calnolin_simplex);
            put(1, R.string.calnolin_duplex_long);
            put(2, R.string.calnolin_duplex_short);
        }
    }

    /**
     * 0 gives the monochrome label and 1 gives the color label.
     */
    public final static HashMap<Integer, Integer> colorMode = new ColorModeMap();

    @SuppressLint("UseSparseArrays")
    static class ColorModeMap extends HashMap<Integer, Integer> {
        ColorModeMap() {
            put(0, R.string.calnolin_monochrome);
            put(1, R.string.calnolin_color);
        }
    }

    /**
     * Quality keys start at 3 (3 draft, 4 normal, 5 high), so values 0 to 2 have no entry.
     */
    public final static HashMap<Integer, Integer> quality = new PrintQualityMap();

    @SuppressLint("UseSparseArrays")
    static class PrintQualityMap extends HashMap<Integer, Integer> {
        PrintQualityMap() {
            put(3, R.string.calnolin_print_quality_draft);
            put(4, R.string.calnolin_print_quality_normal);
            put(5, R.string.calnolin_print_quality_high);
        }
    }

    /**
     * Tray keywords mapped to labels; tray-1 to tray-20 and roll-1 to roll-10 are listed one by
     * one, so tray-21 or roll-11 returns null.
     */
    public final static HashMap<String, Integer> inputTray = new InputTrayMap();

    /**
     * Extends the raw HashMap, so the compiler does not check these put calls; each entry must
     * still use a String key and an Integer value to match the field's declared type.
     */
    static class InputTrayMap extends HashMap {
        InputTrayMap() {
            // Keys are compared with String.equals, so the lookup is case sensitive and "Auto" or
            // "Tray-1" returns null.
            put("auto", R.string.calnolin_input_auto_tray);
            put("by-pass-tray", R.string.calnolin_input_bypass_tray);
            put("hagaki", R.string.calnolin_input_hagaki_tray);
            put("large-capacity", R.string.calnolin_input_large_capacity_tray);
            put("manual", R.string.calnolin_input_manual_tray);
            put("photo", R.string.calnolin_input_photo_tray);
            put("tray-1", R.string.calnolin_input_tray1);
            put("tray-2", R.string.calnolin_input_tray2);
            put("tray-3", R.string.calnolin_input_tray3);
            put("tray-4", R.string.calnolin_input_tray4);
            put("tray-5", R.string.calnolin_input_tray5);
            put("tray-6", R.string.calnolin_input_tray6);
            put("tray-7", R.string.calnolin_input_tray7);
            put("tray-8", R.string.calnolin_input_tray8);
            put("tray-9", R.string.calnolin_input_tray9);
            put("tray-10", R.string.calnolin_input_tray10);
            put("tray-11", R.string.calnolin_input_tray11);
            put("tray-12", R.string.calnolin_input_tray12);
            put("tray-13", R.string.calnolin_input_tray13);
            put("tray-14", R.string.calnolin_input_tray14);
            put("tray-15", R.string.calnolin_input_tray15);
            put("tray-16", R.string.calnolin_input_tray16);
            put("tray-17", R.string.calnolin_input_tray17);
            put("tray-18", R.string.calnolin_input_tray18);
            put("tray-19", R.string.calnolin_input_tray19);
            put("tray-20", R.string.calnolin_input_tray20);
            put("roll-1", R.string.calnolin_input_tray_roll1);
            put("roll-2", R.string.calnolin_input_tray_roll2);
            put("roll-3", R.string.calnolin_input_tray_roll3);
            put("roll-4", R.string.calnolin_input_tray_roll4);
            put("roll-5", R.string.calnolin_input_tray_roll5);
            put("roll-6", R.string.calnolin_input_tray_roll6);
            put("roll-7", R.string.calnolin_input_tray_roll7);
            put("roll-8", R.string.calnolin_input_tray_roll8);
            put("roll-9", R.string.calnolin_input_tray_roll9);
            put("roll-10", R.string.calnolin_input_tray_roll10);
            put("alternate", R.string.calnolin_input_alternate_tray);
            put("alternate-roll", R.string.calnolin_input_alternate_roll_tray);
            put("main-roll", R.string.calnolin_input_main_roll_tray);
            put("disc", R.string.calnolin_input_disc_tray);
            put("envelope", R.string.calnolin_input_envelope_tray);
            put("side", R.string.calnolin_input_side_tray);
            put("top", R.string.calnolin_input_top_tray);
            put("bottom", R.string.calnolin_input_bottom_tray);
            put("rear", R.string.calnolin_input_rear_tray);
            put("middle", R.string.calnolin_input_middle_tray);
            put("center", R.string.calnolin_input_center_tray);
            put("left", R.string.calnolin_input_left_tray);
            put("right", R.string.calnolin_input_right_tray);
            put("main", R.string.calnolin_input_main_tray);
        }
    }

    /**
     * Output bins reuse many input-tray labels, such as auto, top and left, and add face-down,
     * face-up, mailbox-1 to mailbox-25, my-mailbox and stacker-1 to stacker-10; numbered trays
     * stop at tray-15 here, so tray-16 has an input label but no output label.
     */
    public final static HashMap<String, Integer> outputTray = new OutputTrayMap();

    /**
     * A raw HashMap like InputTrayMap, so entries must keep String keys and Integer values.
     */
    static class OutputTrayMap extends HashMap {
        OutputTrayMap() {
            // Labels come from calnolin_input_* resources wherever a matching input tray exists,
            // so editing one of those strings changes both tray lists.
            put("auto", R.string.calnolin_input_auto_tray);
            put("top", R.string.calnolin_input_top_tray);
            put("bottom", R.string.calnolin_input_bottom_tray);
            put("center", R.string.calnolin_input_center_tray);
            put("face-down", R.string.calnolin_output_face_down_tray);
            put("face-up", R.string.calnolin_output_face_up_tray);
            put("left", R.string.calnolin_input_left_tray);
            put("large-capacity", R.string.calnolin_input_large_capacity_tray);
            // mailbox-1 to mailbox-25 each have their own label, and my-mailbox is a separate key
            // further down.
            put("mailbox-1", R.string.calnolin_output_mailbox1);
            put("mailbox-2", R.string.calnolin_output_mailbox2);
            put("mailbox-3", R.string.calnolin_output_mailbox3);
            put("mailbox-4", R.string.calnolin_output_mailbox4);
            put("mailbox-5", R.string.calnolin_output_mailbox5);
            put("mailbox-6", R.string.calnolin_output_mailbox6);
            put("mailbox-7", R.string.calnolin_output_mailbox7);
            put("mailbox-8", R.string.calnolin_output_mailbox8);
            put("mailbox-9", R.string.calnolin_output_mailbox9);
            put("mailbox-10", R.string.calnolin_output_mailbox10);
            put("mailbox-11", R.string.calnolin_output_mailbox11);
            put("mailbox-12", R.string.calnolin_output_mailbox12);
            put("mailbox-13", R.string.calnolin_output_mailbox13);
            put("mailbox-14", R.string.calnolin_output_mailbox14);
            put("mailbox-15", R.string.calnolin_output_mailbox15);
            put("mailbox-16", R.string.calnolin_output_mailbox16);
            put("mailbox-17", R.string.calnolin_output_mailbox17);
            put("mailbox-18", R.string.calnolin_output_mailbox18);
            put("mailbox-19", R.string.calnolin_output_mailbox19);
            put("mailbox-20", R.string.calnolin_output_mailbox20);
            put("mailbox-21", R.string.calnolin_output_mailbox21);
            put("mailbox-22", R.string.calnolin_output_mailbox22);
            put("mailbox-23", R.string.calnolin_output_mailbox23);
            put("mailbox-24", R.string.calnolin_output_mailbox24);
            put("mailbox-25", R.string.calnolin_output_mailbox25);
            put("middle", R.string.calnolin_input_middle_tray);
            put("my-mailbox", R.string.calnolin_output_my_mailbox);
            put("rear", R.string.calnolin_input_rear_tray);
            put("right", R.string.calnolin_input_right_tray);
            put("side", R.string.calnolin_input_side_tray);
            put("tray-1", R.string.calnolin_input_tray1);
            put("tray-2", R.string.calnolin_input_tray2);
            put("tray-3", R.string.calnolin_input_tray3);
            put("tray-4", R.string.calnolin_input_tray4);
            put("tray-5", R.string.calnolin_input_tray5);
            put("tray-6", R.string.calnolin_input_tray6);
            put("tray-7", R.string.calnolin_input_tray7);
            put("tray-8", R.string.calnolin_input_tray8);
            put("tray-9", R.string.calnolin_input_tray9);
            put("tray-10", R.string.calnolin_input_tray10);
            put("tray-11", R.string.calnolin_input_tray11);
            put("tray-12", R.string.calnolin_input_tray12);
            put("tray-13", R.string.calnolin_input_tray13);
            put("tray-14", R.string.calnolin_input_tray14);
            put("tray-15", R.string.calnolin_input_tray15);
            // stacker-1 to stacker-10 close the table; stacker-11 returns null.
            put("stacker-1", R.string.calnolin_output_stacker1);
            put("stacker-2", R.string.calnolin_output_stacker2);
            put("stacker-3", R.string.calnolin_output_stacker3);
            put("stacker-4", R.string.calnolin_output_stacker4);
            put("stacker-5", R.string.calnolin_output_stacker5);
            put("stacker-6", R.string.calnolin_output_stacker6);
            put("stacker-7", R.string.calnolin_output_stacker7);
            put("stacker-8", R.string.calnolin_output_stacker8);
            put("stacker-9", R.string.calnolin_output_stacker9);
            put("stacker-10", R.string.calnolin_output_stacker10);
        }
    }
}
