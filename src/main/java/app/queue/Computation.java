/*
 * Callable whose call() is redeclared without a throws clause.
 */
package app.queue;

import java.util.concurrent.Callable;

public interface Computation<T> extends Callable<T> {
    @Override
    T call();
}
