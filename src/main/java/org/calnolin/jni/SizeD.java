/*
 * Holds a page's width and height in points as an immutable pair, filled from an opened page's
 * dimensions.
 */
package org.calnolin.jni;

/**
 * A page size in points (1/72 inch).
 */
public final class SizeD {
    private final double width;
    private final double height;

    public SizeD(double width, double height) {
        this.width = width;
        this.height = height;
    }

    public double getWidth() {
        return width;
    }

    public double getHeight() {
        return height;
    }
}
