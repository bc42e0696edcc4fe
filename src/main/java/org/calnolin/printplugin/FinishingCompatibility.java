/*
 * Two public static lookup tables record which finishing options cannot be chosen together, one
 * keyed by punch option and one keyed by staple option. Each value names the options that conflict
 * with its key. Both maps are built by double-brace initialization: each is an anonymous HashMap
 * subclass whose instance initializer runs the put calls once, when this class is first
 * initialized. The fields are final, but that fixes only the reference, so put and remove on
 * either map still work at run time.
 */
package org.calnolin.printplugin;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Static tables of which finishing options rule each other out; the finishing dialog removes
 * them. Every key and every list entry is an R.string id, so each option is identified by its label resource.
 */
public final class FinishingCompatibility {

    /**
     * Maps each punch option to the staple and fold options it rules out. A punch on one edge
     * rules out the corner staples at the two corners away from that edge, dual staples on the other
     * three edges, and every fold. For example, a left punch rules out top-right and bottom-right
     * corner staples and dual staples on the top, right and bottom. The hole count (dual, triple,
     * quad, multiple) never changes the list, so the four entries for one edge are identical and
     * should stay that way when one is edited. Folds are not keys, so get() returns null for a
     * fold or for any id not listed here; callers have to handle null. The lists come from
     * Arrays.asList and are fixed-size: add and remove throw UnsupportedOperationException.
     */
    public static final Map<Integer, List<Integer>> punchCompatibility = new HashMap<Integer, List<Integer>>() {{
        // left punch...
        put(R.string.calnolin_punch_dual_left, Arrays.asList(
                R.string.calnolin_staple_top_right,
                R.string.calnolin_staple_bottom_right,
                R.string.calnolin_staple_dual_top,
                R.string.calnolin_staple_dual_right,
                R.string.calnolin_staple_dual_bottom,
                R.string.calnolin_fold_half,
                R.string.calnolin_fold_letter,
                R.string.calnolin_fold_parallel,
                R.string.calnolin_fold_z,
                R.string.calnolin_fold_engineering_z
        ));
        // top punch...
        put(R.string.calnolin_punch_dual_top, Arrays.asList(
                R.string.calnolin_staple_bottom_left,
                R.string.calnolin_staple_bottom_right,
                R.string.calnolin_staple_dual_left,
                R.string.calnolin_staple_dual_right,
                R.string.calnolin_staple_dual_bottom,
                R.string.calnolin_fold_half,
                R.string.calnolin_fold_letter,
                R.string.calnolin_fold_parallel,
                R.string.calnolin_fold_z,
                R.string.calnolin_fold_engineering_z
        ));
        // right punch...
        put(R.string.calnolin_punch_dual_right, Arrays.asList(
                R.string.calnolin_staple_top_left,
                R.string.calnolin_staple_bottom_left,
                R.string.calnolin_staple_dual_left,
                R.string.calnolin_staple_dual_top,
                R.string.calnolin_staple_dual_bottom,
                R.string.calnolin_fold_half,
                R.string.calnolin_fold_letter,
                R.string.calnolin_fold_parallel,
                R.string.calnolin_fold_z,
                R.string.calnolin_fold_engineering_z
        ));
        // bottom punch...
        put(R.string.calnolin_punch_dual_bottom, Arrays.asList(
                R.string.calnolin_staple_top_left,
                R.string.calnolin_staple_top_right,
                R.string.calnolin_staple_dual_left,
                R.string.calnolin_staple_dual_top,
                R.string.calnolin_staple_dual_right,
                R.string.calnolin_fold_half,
                R.string.calnolin_fold_letter,
                R.string.calnolin_fold_parallel,
                R.string.calnolin_fold_z,
                R.string.calnolin_fold_engineering_z
        ));
        // This is the triple-hole group, starting with the left edge. Its list matches the one for
        // punch_dual_left item for item: the two right-hand corner staples, the three dual staples
        // on the other edges, then all five folds, which makes ten ids. The put calls run in
        // order, so if two keys ever resolved to the same id, the later put would replace the
        // earlier list without any error.
        put(R.string.calnolin_punch_triple_left, Arrays.asList(
                R.string.calnolin_staple_top_right,
                R.string.calnolin_staple_bottom_right,
                R.string.calnolin_staple_dual_top,
                R.string.calnolin_staple_dual_right,
                R.string.calnolin_staple_dual_bottom,
                R.string.calnolin_fold_half,
                R.string.calnolin_fold_letter,
                R.string.calnolin_fold_parallel,
                R.string.calnolin_fold_z,
                R.string.calnolin_fold_engineering_z
        ));
        // top punch...
        put(R.string.calnolin_punch_triple_top, Arrays.asList(
                R.string.calnolin_staple_bottom_left,
                R.string.calnolin_staple_bottom_right,
                R.string.calnolin_staple_dual_left,
                R.string.calnolin_staple_dual_right,
                R.string.calnolin_staple_dual_bottom,
                R.string.calnolin_fold_half,
                R.string.calnolin_fold_letter,
                R.string.calnolin_fold_parallel,
                R.string.calnolin_fold_z,
                R.string.calnolin_fold_engineering_z
        ));
        // right punch...
        put(R.string.calnolin_punch_triple_right, Arrays.asList(
                R.string.calnolin_staple_top_left,
                R.string.calnolin_staple_bottom_left,
                R.string.calnolin_staple_dual_left,
                R.string.calnolin_staple_dual_top,
                R.string.calnolin_staple_dual_bottom,
                R.string.calnolin_fold_half,
                R.string.calnolin_fold_letter,
                R.string.calnolin_fold_parallel,
                R.string.calnolin_fold_z,
                R.string.calnolin_fold_engineering_z
        ));
        // bottom punch...
        put(R.string.calnolin_punch_triple_bottom, Arrays.asList(
                R.string.calnolin_staple_top_left,
                R.string.calnolin_staple_top_right,
                R.string.calnolin_staple_dual_left,
                R.string.calnolin_staple_dual_top,
                R.string.calnolin_staple_dual_right,
                R.string.calnolin_fold_half,
                R.string.calnolin_fold_letter,
                R.string.calnolin_fold_parallel,
                R.string.calnolin_fold_z,
                R.string.calnolin_fold_engineering_z
        ));

        // left punch...
        put(R.string.calnolin_punch_quad_left, Arrays.asList(
                R.string.calnolin_staple_top_right,
                R.string.calnolin_staple_bottom_right,
                R.string.calnolin_staple_dual_top,
                R.string.calnolin_staple_dual_right,
                R.string.calnolin_staple_dual_bottom,
                R.string.calnolin_fold_half,
                R.string.calnolin_fold_letter,
                R.string.calnolin_fold_parallel,
                R.string.calnolin_fold_z,
                R.string.calnolin_fold_engineering_z
        ));
        // top punch...
        put(R.string.calnolin_punch_quad_top, Arrays.asList(
                R.string.calnolin_staple_bottom_left,
                R.string.calnolin_staple_bottom_right,
                R.string.calnolin_staple_dual_left,
                R.string.calnolin_staple_dual_right,
                R.string.calnolin_staple_dual_bottom,
                R.string.calnolin_fold_half,
                R.string.calnolin_fold_letter,
                R.string.calnolin_fold_parallel,
                R.string.calnolin_fold_z,
                R.string.calnolin_fold_engineering_z
        ));
        // right punch...
        put(R.string.calnolin_punch_quad_right, Arrays.asList(
                R.string.calnolin_staple_top_left,
                R.string.calnolin_staple_bottom_left,
                R.string.calnolin_staple_dual_left,
                R.string.calnolin_staple_dual_top,
                R.string.calnolin_staple_dual_bottom,
                R.string.calnolin_fold_half,
                R.string.calnolin_fold_letter,
                R.string.calnolin_fold_parallel,
                R.string.calnolin_fold_z,
                R.string.calnolin_fold_engineering_z
        ));
        // bottom punch...
        put(R.string.calnolin_punch_quad_bottom, Arrays.asList(
                R.string.calnolin_staple_top_left,
                R.string.calnolin_staple_top_right,
                R.string.calnolin_staple_dual_left,
                R.string.calnolin_staple_dual_top,
                R.string.calnolin_staple_dual_right,
                R.string.calnolin_fold_half,
                R.string.calnolin_fold_letter,
                R.string.calnolin_fold_parallel,
                R.string.calnolin_fold_z,
                R.string.calnolin_fold_engineering_z
        ));

        // left punch...
        put(R.string.calnolin_punch_multiple_left, Arrays.asList(
                R.string.calnolin_staple_top_right,
                R.string.calnolin_staple_bottom_right,
                R.string.calnolin_staple_dual_top,
                R.string.calnolin_staple_dual_right,
                R.string.calnolin_staple_dual_bottom,
                R.string.calnolin_fold_half,
                R.string.calnolin_fold_letter,
                R.string.calnolin_fold_parallel,
                R.string.calnolin_fold_z,
                R.string.calnolin_fold_engineering_z
        ));
        // top punch...
        put(R.string.calnolin_punch_multiple_top, Arrays.asList(
                R.string.calnolin_staple_bottom_left,
                R.string.calnolin_staple_bottom_right,
                R.string.calnolin_staple_dual_left,
                R.string.calnolin_staple_dual_right,
                R.string.calnolin_staple_dual_bottom,
                R.string.calnolin_fold_half,
                R.string.calnolin_fold_letter,
                R.string.calnolin_fold_parallel,
                R.string.calnolin_fold_z,
                R.string.calnolin_fold_engineering_z
        ));
        // right punch...
        put(R.string.calnolin_punch_multiple_right, Arrays.asList(
                R.string.calnolin_staple_top_left,
                R.string.calnolin_staple_bottom_left,
                R.string.calnolin_staple_dual_left,
                R.string.calnolin_staple_dual_top,
                R.string.calnolin_staple_dual_bottom,
                R.string.calnolin_fold_half,
                R.string.calnolin_fold_letter,
                R.string.calnolin_fold_parallel,
                R.string.calnolin_fold_z,
                R.string.calnolin_fold_engineering_z
        ));
        // bottom punch...
        put(R.string.calnolin_punch_multiple_bottom, Arrays.asList(
                R.string.calnolin_staple_top_left,
                R.string.calnolin_staple_top_right,
                R.string.calnolin_staple_dual_left,
                R.string.calnolin_staple_dual_top,
                R.string.calnolin_staple_dual_right,
                R.string.calnolin_fold_half,
                R.string.calnolin_fold_letter,
                R.string.calnolin_fold_parallel,
                R.string.calnolin_fold_z,
                R.string.calnolin_fold_engineering_z
        ));
    }};
    /**
     * The reverse direction: maps each staple option to the punch and fold options ruled out with
     * it. It mirrors punchCompatibility, so staple S lists punch P exactly when P's entry lists S.
     * A change to one map needs the matching change in the other. A corner staple rules out punches
     * on the two edges away from that corner; for example, top-left rules out right and bottom. A
     * dual staple rules out punches on the other three edges. Each such edge appears for all four
     * hole counts, and every fold is ruled out. No entry lists another staple, so these tables never
     * pair two staple options. Punch and fold ids are not keys here.
     */
    public static final Map<Integer, List<Integer>> stapleCompatibility = new HashMap<Integer, List<Integer>>() {{
        // top-left staple
        put(R.string.calnolin_staple_top_left, Arrays.asList(
                R.string.calnolin_punch_dual_right,
                R.string.calnolin_punch_dual_bottom,
                R.string.calnolin_punch_triple_right,
                R.string.calnolin_punch_triple_bottom,
                R.string.calnolin_punch_quad_right,
                R.string.calnolin_punch_quad_bottom,
                R.string.calnolin_punch_multiple_right,
                R.string.calnolin_punch_multiple_bottom,
                R.string.calnolin_fold_half,
                R.string.calnolin_fold_letter,
                R.string.calnolin_fold_parallel,
                R.string.calnolin_fold_z,
                R.string.calnolin_fold_engineering_z
        ));

        // bottom-left staple
        put(R.string.calnolin_staple_bottom_left, Arrays.asList(
                R.string.calnolin_punch_dual_right,
                R.string.calnolin_punch_dual_top,
                R.string.calnolin_punch_triple_right,
                R.string.calnolin_punch_triple_top,
                R.string.calnolin_punch_quad_right,
                R.string.calnolin_punch_quad_top,
                R.string.calnolin_punch_multiple_right,
                R.string.calnolin_punch_multiple_top,
                R.string.calnolin_fold_half,
                R.string.calnolin_fold_letter,
                R.string.calnolin_fold_parallel,
                R.string.calnolin_fold_z,
                R.string.calnolin_fold_engineering_z
        ));

        // top-right staple
        put(R.string.calnolin_staple_top_right, Arrays.asList(
                R.string.calnolin_punch_dual_left,
                R.string.calnolin_punch_dual_bottom,
                R.string.calnolin_punch_triple_left,
                R.string.calnolin_punch_triple_bottom,
                R.string.calnolin_punch_quad_left,
                R.string.calnolin_punch_quad_bottom,
                R.string.calnolin_punch_multiple_left,
                R.string.calnolin_punch_multiple_bottom,
                R.string.calnolin_fold_half,
                R.string.calnolin_fold_letter,
                R.string.calnolin_fold_parallel,
                R.string.calnolin_fold_z,
                R.string.calnolin_fold_engineering_z
        ));

        // bottom-right staple
        put(R.string.calnolin_staple_bottom_right, Arrays.asList(
                R.string.calnolin_punch_dual_left,
                R.string.calnolin_punch_dual_top,
                R.string.calnolin_punch_triple_left,
                R.string.calnolin_punch_triple_top,
                R.string.calnolin_punch_quad_left,
                R.string.calnolin_punch_quad_top,
                R.string.calnolin_punch_multiple_left,
                R.string.calnolin_punch_multiple_top,
                R.string.calnolin_fold_half,
                R.string.calnolin_fold_letter,
                R.string.calnolin_fold_parallel,
                R.string.calnolin_fold_z,
                R.string.calnolin_fold_engineering_z
        ));

        // left dual staple
        put(R.string.calnolin_staple_dual_left, Arrays.asList(
                R.string.calnolin_punch_dual_top,
                R.string.calnolin_punch_dual_right,
                R.string.calnolin_punch_dual_bottom,
                R.string.calnolin_punch_triple_top,
                R.string.calnolin_punch_triple_right,
                R.string.calnolin_punch_triple_bottom,
                R.string.calnolin_punch_quad_top,
                R.string.calnolin_punch_quad_right,
                R.string.calnolin_punch_quad_bottom,
                R.string.calnolin_punch_multiple_top,
                R.string.calnolin_punch_multiple_right,
                R.string.calnolin_punch_multiple_bottom,
                R.string.calnolin_fold_half,
                R.string.calnolin_fold_letter,
                R.string.calnolin_fold_parallel,
                R.string.calnolin_fold_z,
                R.string.calnolin_fold_engineering_z
        ));

        // top dual staple
        put(R.string.calnolin_staple_dual_top, Arrays.asList(
                R.string.calnolin_punch_dual_left,
                R.string.calnolin_punch_dual_right,
                R.string.calnolin_punch_dual_bottom,
                R.string.calnolin_punch_triple_left,
                R.string.calnolin_punch_triple_right,
                R.string.calnolin_punch_triple_bottom,
                R.string.calnolin_punch_quad_left,
                R.string.calnolin_punch_quad_right,
                R.string.calnolin_punch_quad_bottom,
                R.string.calnolin_punch_multiple_left,
                R.string.calnolin_punch_multiple_right,
                R.string.calnolin_punch_multiple_bottom,
                R.string.calnolin_fold_half,
                R.string.calnolin_fold_letter,
                R.string.calnolin_fold_parallel,
                R.string.calnolin_fold_z,
                R.string.calnolin_fold_engineering_z
        ));

        // right dual staple
        put(R.string.calnolin_staple_dual_right, Arrays.asList(
                R.string.calnolin_punch_dual_left,
                R.string.calnolin_punch_dual_top,
                R.string.calnolin_punch_dual_bottom,
                R.string.calnolin_punch_triple_left,
                R.string.calnolin_punch_triple_top,
                R.string.calnolin_punch_triple_bottom,
                R.string.calnolin_punch_quad_left,
                R.string.calnolin_punch_quad_top,
                R.string.calnolin_punch_quad_bottom,
                R.string.calnolin_punch_multiple_left,
                R.string.calnolin_punch_multiple_top,
                R.string.calnolin_punch_multiple_bottom,
                R.string.calnolin_fold_half,
                R.string.calnolin_fold_letter,
                R.string.calnolin_fold_parallel,
                R.string.calnolin_fold_z,
                R.string.calnolin_fold_engineering_z
        ));

        // bottom dual staple
        put(R.string.calnolin_staple_dual_bottom, Arrays.asList(
                R.string.calnolin_punch_dual_left,
                R.string.calnolin_punch_dual_right,
                R.string.calnolin_punch_dual_top,
                R.string.calnolin_punch_triple_left,
                R.string.calnolin_punch_triple_right,
                R.string.calnolin_punch_triple_top,
                R.string.calnolin_punch_quad_left,
                R.string.calnolin_punch_quad_right,
                R.string.calnolin_punch_quad_top,
                R.string.calnolin_punch_multiple_left,
                R.string.calnolin_punch_multiple_right,
                R.string.calnolin_punch_multiple_top,
                R.string.calnolin_fold_half,
                R.string.calnolin_fold_letter,
                R.string.calnolin_fold_parallel,
                R.string.calnolin_fold_z,
                R.string.calnolin_fold_engineering_z
        ));
    }};
}
