package app.queue;

/**
 * Joins SizedQueue with x9.c_2 and declares no members of its own.
 */
public interface ManagedQueue<T> extends SizedQueue<T>, x9.c_2 {}
