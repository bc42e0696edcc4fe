/*
 * Marker type with no state; the int constructor ignores its argument.
 */
package app.model;

public final class Sentinel {
    public Sentinel() {}

    public Sentinel(int value) {}
}
