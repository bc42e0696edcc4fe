package app.queue;

/**
 * Joins the SizedQueue count with Disposable and declares nothing of its own.
 */
public interface CountingQueue<T> extends SizedQueue<T>, io.reactivex.disposables.Disposable {}
