/*
 * Carries the heading text for a separator row in the printer list. Its id is always one less than
 * PrinterListAdapter's header view type constant.
 */
package org.calnolin.printplugin;

import org.calnolin.printplugin.fragments.PrinterListFragment;

/**
 * Represents a separator item in the printer list.
 */
public final class SeparatorItem implements PrinterListFragment.PrinterItem {
    final String text;

    public SeparatorItem(String text) {
        this.text = text;
    }

    @Override public final int getPrinterId() {
        return PrinterListAdapter.PrinterViewType.VIEW_TYPE_HEADER - 1;
    }
}
