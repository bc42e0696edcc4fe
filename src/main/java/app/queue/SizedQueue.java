/*
 * Queue that also reports its current element count through size().
 */
package app.queue;

public interface SizedQueue<T> extends Queue<T> {
    int size();
}
