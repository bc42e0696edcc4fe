/*
 * Orders map entries of named media sizes by the label each MediaSize gives through the context's
 * package manager. Only the entry values are compared, not the keys. String.compareTo is used, so
 * the order is lexicographic and case-sensitive.
 */
package org.calnolin.printlibrary;

import android.content.Context;
import android.print.PrintAttributes;

import java.util.Comparator;
import java.util.Map;

public final class MediaSizeComparator implements Comparator<Map.Entry<String, PrintAttributes.MediaSize>> {
    public final Context context;
    public MediaSizeComparator(final Context context) {
        this.context = context;
    }

    @Override
    final public int compare(final Map.Entry<String, PrintAttributes.MediaSize> entry1, final Map.Entry<String, PrintAttributes.MediaSize> entry2) {
        return entry1.getValue()
                .getLabel(context.getPackageManager())
                .compareTo(entry2.getValue().getLabel(context.getPackageManager()));
    }
}
