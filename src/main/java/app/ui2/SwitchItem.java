/*
 * Immutable list row for PrinterListFragment that always reports view type 1 and holds a label, an
 * int value and an optional checked-change listener.
 */
package app.ui2;

import android.widget.CompoundButton;

import app.printui.PrinterListFragment;

public final class SwitchItem implements PrinterListFragment.ListItem {
    public final String label;
    public final int value;
    public final CompoundButton.OnCheckedChangeListener checkedListener;

    /**
     * The label-only form leaves value at 0 and the listener null.
     */
    public SwitchItem(String label) {
        this.label = label;
        value = 0;
        checkedListener = null;
    }

    public SwitchItem(String label, int value, CompoundButton.OnCheckedChangeListener checkedListener) {
        this.label = label;
        this.value = value;
        this.checkedListener = checkedListener;
    }

    @Override
    public final int getViewType() {
        return 1;
    }
}
