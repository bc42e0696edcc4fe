package app.queue;

/**
 * Joins SizedQueue with Subscription and declares no members of its own.
 */
public interface ManagedQueue<T> extends SizedQueue<T>, org.reactivestreams.Subscription {}
