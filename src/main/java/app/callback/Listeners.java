package app.callback;

public interface Listeners<T> {
    /**
     * Nested interfaces are static, so this T is independent of the outer T.
     */
    interface Callback<T> {
        void accept(h6.b_2<T> callback);
    }
}
