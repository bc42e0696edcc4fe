package org.calnolin.printlibrary;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Holds the choices for one job setting: all possible ones, the currently available ones and
 * the selected one.
 */
public class Options<T> {
    /**
     * The list of all possible options of this type, in the order they were given.
     */
    public final ArrayList<T> possible;
    /**
     * The list of all options of this type that are currently available.
     */
    public List<T> available;

    /**
     * The selected option. If none was set, it is initialized from the first member of
     * <code>available</code>.
     */
    public T selection = null;


    @SafeVarargs
    public Options(T... all) {
        this(Arrays.asList(all));
    }

    public Options(List<T> all) {
        // The given choices are copied. available starts out as a copy of that list, so the first
        // choice becomes the selection.
        possible = new ArrayList<>(all);
        setAvailable(new ArrayList<>(possible));
    }

    /**
     * The copy gets its own available list, so removing choices from one does not change the
     * other.
     */
    public Options<T> copy() {
        Options<T> r = new Options<>(possible);
        r.available = new ArrayList<>(available);
        r.selection = selection;
        return r;
    }

    public List<T> getAvailable() {
        return Collections.unmodifiableList(available);
    }

    /**
     * The list is stored as given, not copied. An existing selection is kept even if it is not in
     * the new list.
     */
    public void setAvailable(List<T> all) {
        available = all;
        if (selection == null && !available.isEmpty()) {
            selection = available.get(0);
        }
    }

    @SafeVarargs
    public final void setAvailable(T... nava) {
        setAvailable(new ArrayList<T>(Arrays.asList(nava)));
    }

    /**
     * The selection is left unchanged even when it is one of the removed choices.
     */
    @SafeVarargs
    final public void removeAvailable(T... nava) {
        List<T> remove = Arrays.asList(nava);
        available.removeAll(remove);
        if (selection == null && !available.isEmpty()) {
            selection = available.get(0);
         }
    }

    public List<T> getPossible() {
        return Collections.unmodifiableList(possible);
    }

    public void setSelection(T selection) {
        this.selection = selection;
    }

    public T getSelection() {
        return selection;
    }

    /**
     * Returns the selection if it is still available, otherwise the first available choice. It
     * returns null only when nothing is available.
     */
    public T getValidSelection() {
        if (available.contains(selection))
            return selection;
        if (!available.isEmpty()) return available.get(0);
        return null;
    }

    /**
     * Lists the available choices and marks the selection with "*", for example "[false, *true]".
     */
    public String toString() {
        StringBuilder rv = new StringBuilder();
        rv.append("[");
        boolean first = true;
        for (T choice : available) {
            if (first)
                first = false;
            else
                rv.append(", ");
            if (choice.equals(selection))
                rv.append("*");
            rv.append(choice.toString());
        }
        rv.append("]");
        return rv.toString();
    }

    /**
     * FALSE is listed first, so it is the default selection.
     */
    public static class BooleanOptions extends Options<Boolean> {

        public BooleanOptions() {
            super(Boolean.FALSE, Boolean.TRUE);
        }

    }

}
