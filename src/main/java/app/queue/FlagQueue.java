package app.queue;

public interface FlagQueue<T> extends io.reactivex.Emitter<T> {
    /**
     * Adds a closed-state query on top of the Emitter contract.
     */
    boolean isClosed();
}
