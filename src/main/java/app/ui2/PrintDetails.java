/*
 * Holds a title, summary, icon resource id and sort order as mutable fields.
 */
package app.ui2;

public final class PrintDetails {
    public String title;
    public String summary;
    public int iconRes;
    public int order;
}
