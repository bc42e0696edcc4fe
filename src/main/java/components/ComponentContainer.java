/*
 * Looks up dependencies by class: one instance, a lazy provider, a deferred handle, a provider of
 * a set, or a set.
 */
package components;

import app.callback.Listeners;
import com.google.firebase.inject.Provider;

import java.util.Set;

public interface ComponentContainer {
    <T> T get(Class<T> anInterface);
    <T> Provider<T> getProvider(Class<T> anInterface);
    <T> Listeners<T> getDeferred(Class<T> anInterface);
    <T> Provider<Set<T>> getSetProvider(Class<T> anInterface);
    <T> Set<T> setOf(Class<T> anInterface);
}
