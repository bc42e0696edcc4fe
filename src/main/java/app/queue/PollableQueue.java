/*
 * Queue whose poll() is narrowed to declare no checked exceptions.
 */
package app.queue;

public interface PollableQueue<T> extends Queue<T> {

    @Override
    T poll();
}
