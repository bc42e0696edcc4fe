/*
 * Holds one record of nine public final values: identifying and display strings, a settings
 * object, a URL, a version, a label and a count, each assigned once in the constructor and never
 * changed.
 */
package app.model;

import o5.k0_2;
import o5.l0_2;

public final class AppInfo {
    public final String id;
    public final String title;
    public final String subtitle;
    public final String summary;
    public final l0_2 settings;
    public final String url;
    public final String version;
    public final String label;
    public final int count;

    public AppInfo(String id, String title, String subtitle, String summary, k0_2 settings, String url, String version, String label, int count) {
        this.id = id;
        this.title = title;
        this.subtitle = subtitle;
        this.summary = summary;
        this.settings = settings;
        this.url = url;
        this.version = version;
        this.label = label;
        this.count = count;
    }
}
