/*
 * Location attribute whose value is a string or a float, passed untyped.
 */
package app.devices;

public final class ValueAttribute extends Attribute {
    /**
     * The category comes first here, the reverse of the superclass constructor's argument order.
     */
    public ValueAttribute(String category, Object value) {
        super(value, category);
    }
}
