package org.calnolin.printlibrary;

/**
 * Common definition of input tray properties.
 */
public final class CalnolinInputTrays {
    public static final String INPUT_TRAY_AUTO = "auto";
    /**
     * Tray and roll end in a hyphen, unlike auto, so they read as prefixes.
     */
    public static final String INPUT_TRAY_TRAY = "tray-";
    public static final String INPUT_TRAY_ROLL = "roll-";
}
