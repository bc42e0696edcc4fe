package app.queue;

public interface QueueSupplier<T> {
    /**
     * Returns a Maybe typed by the same T as this supplier.
     */
    io.reactivex.Maybe<T> getQueue();
}
