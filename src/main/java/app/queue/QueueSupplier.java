package app.queue;

public interface QueueSupplier<T> {
    /**
     * Returns a b7.h_2 typed by the same T as this supplier.
     */
    b7.h_2<T> getQueue();
}
