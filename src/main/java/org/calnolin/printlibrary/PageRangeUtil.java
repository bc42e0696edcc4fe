package org.calnolin.printlibrary;

import android.print.PageRange;

/**
 * Static helpers for turning print page ranges into text. It has no instances.
 */
public final class PageRangeUtil {
    private PageRangeUtil() {
        // not called
    }

    /**
     * Creates a String from within range in the format: 1-2,3,7-9. Note: page range index starts
     * from 0, so add 1 to it.
     *
     * @param within an array of {@link PageRange}
     * @return a formatted String containing the page range
     */
    public static String pageRangesToString(final PageRange[] within) {
        // Null or empty input yields null, not an empty string. If every entry is null the result
        // is "" instead.
        if (within == null || within.length == 0) {
            return null;
        }
        StringBuilder outString = new StringBuilder();
        for (PageRange range : within) {
            if (range == null) {
                continue;
            }
            // ALL_PAGES anywhere in the array yields null, even after other ranges were collected.
            if (range.equals(PageRange.ALL_PAGES)) {
                return null;
            }
            int start, end;
            start = range.getStart() + 1; // page range index starts from 0, so add 1 to it.
            end = range.getEnd() + 1;
            if (outString.length() > 0) {
                outString.append(',');
            }
            // Ranges 0..0 and 6..8 give "1,7-9". A range whose start is past its end adds no text.
            if (start == end) {
                outString.append(String.valueOf(start));
            } else if (start < end) {
                outString.append(String.valueOf(start));
                outString.append('-');
                outString.append(String.valueOf(end));
            }
        }
        return outString.toString();
    }
}
