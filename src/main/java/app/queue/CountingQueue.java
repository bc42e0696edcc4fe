package app.queue;

/**
 * Joins the SizedQueue count with d7.b_2 and declares nothing of its own.
 */
public interface CountingQueue<T> extends SizedQueue<T>, d7.b_2 {}
