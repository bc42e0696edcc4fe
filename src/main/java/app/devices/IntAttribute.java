/*
 * Location attribute holding an integer value under a category name.
 */
package app.devices;

public final class IntAttribute extends Attribute<Integer> {
    public IntAttribute(Integer value, String category) {
        super(value, category);
    }
}
