/*
 * Plain mutable holder pairing an int value with a float scale.
 */
package app.ui2;

public final class ScoredValue {
    public int value;
    public float scale;
}
