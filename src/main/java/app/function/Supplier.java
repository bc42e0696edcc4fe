/*
 * Declares a source that yields a value of type T from get.
 */
package app.function;

public interface Supplier<T> {
    T get();
}
