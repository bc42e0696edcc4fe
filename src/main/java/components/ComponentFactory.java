/*
 * Builds a component from a container, typed as Object rather than T.
 */
package components;

public interface ComponentFactory<T> {
    Object createComponent(ComponentContainer container);
}
