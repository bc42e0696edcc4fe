/*
 * Declares one no-argument callback method, run2, for implementers.
 */
package app.ui2;

public interface Callback {
    void run2();
}
