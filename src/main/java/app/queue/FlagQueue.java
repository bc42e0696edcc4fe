package app.queue;

public interface FlagQueue<T> extends b7.g_2<T> {
    /**
     * Adds a closed-state query on top of the b7.g_2 contract.
     */
    boolean isClosed();
}
