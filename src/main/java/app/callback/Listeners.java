/*
 * Declares a nested callback that receives a Firebase Provider of T.
 */
package app.callback;

public interface Listeners<T> {
    interface Callback<T> {
        void accept(com.google.firebase.inject.Provider<T> callback);
    }
}
