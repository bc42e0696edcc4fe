/*
 * Keeps entries in insertion order in a doubly linked list of Node, found by a linear scan in
 * findEntry that subclasses may replace. Each iterator() call creates an AscendingIterator and
 * registers it as a weakly held listener. remove notifies every listener before it unlinks the
 * node, so a live iterator can step past a removed node. put never replaces: an existing key keeps
 * its value. equals, hashCode and toString walk the entries through iterator().
 */
package app.collections;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Linked HashMap, which supports modifications in {@link #iterator()}.
 *
 * Finding oldest element is O(1);
 *
 * @param <K> the type of keys maintained by this map
 * @param <V> the type of mapped values
 */
public class SafeIterableMap<K, V> implements Iterable<Map.Entry<K, V>> {

  // This is a linked list node
  public Node<K, V> head;
  public Node<K, V> tail;
  /**
   * Keys are held weakly, so an iterator stops getting removal callbacks once nothing else refers
   * to it; the Boolean value is never read here.
   */
  public final WeakHashMap<Listener<K, V>, Boolean> listeners = new WeakHashMap<Listener<K, V>, Boolean>();
  /**
   * put and remove keep this count in step with the list, and equals compares it first.
   */
  public int size = 0;

  /**
   * Returns {@link Node} with a given key, or null if no such node.
   */
  public Node<K, V> findEntry(K k) {
    Node<K,  V> next = head;
    // Walks from head using key.equals, so stored keys must be non-null, and each lookup costs
    // O(n).
    while (next != null && !next.key.equals(k)) {
      next = next.next;
    }
    return next;
  }

  @Override
  public final boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }
    if (!(obj instanceof SafeIterableMap)) {
      return false;
    }
    SafeIterableMap map = (SafeIterableMap) obj;
    // This is a cheap early exit. The loop below compares entries pairwise in list order, so the
    // same entries in a different order are unequal.
    if (size != map.size) {
      return false;
    }
    Iterator<Map.Entry<K, V>> iterator1 = iterator();
    Iterator iterator2 = map.iterator();
    while (iterator1.hasNext() && iterator2.hasNext()) {
      Map.Entry<K, V> next1 = iterator1.next();
      Object next2 = iterator2.next();
      if ((next1 == null && next2 != null)
          || (next1 != null && !next1.equals(next2))) {
        return false;
      }
    }
    return !iterator1.hasNext() && !iterator2.hasNext();
  }

  /**
   * Adds new {@code value} by {@code key}.
   *
   * @return old value if value with such key is already in the map, otherwise null.
   */
  public V put(K k, V v) {
    Node<K, V> current = findEntry(k);
    // An existing key is left as it is: its current value is returned and v is dropped.
    if (current != null) {
      return current.value;
    }
    Node<K, V> newNode = new Node<K, V>(k, v);
    size++;

    // In an empty list the new node becomes both head and tail; otherwise it is appended after
    // tail.
    if (tail == null) {
      head = newNode;
      tail = head;
    } else {
      tail.next = newNode;
      newNode.prev = tail;
      tail = newNode;
    }
    return null;
  }

  /**
   * Removes the value by {@code key}.
   *
   * @return removed value if it was in the map, otherwise null.
   */
  public V remove(K key) {
    Node<K, V> toRemove = findEntry(key);
    if (toRemove == null) {
      return null;
    }
    size--;
    // Listeners run while toRemove is still linked, so an iterator can read its next and prev to
    // move past it.
    if (!listeners.isEmpty()) {
      for (Listener<K, V> iter : listeners.keySet()) {
        iter.onNodeRemoved(toRemove);
      }
    }

    if (toRemove.prev != null) {
      toRemove.prev.next = toRemove.next;
    } else {
      head = toRemove.next;
    }

    if (toRemove.next != null) {
      toRemove.next.prev = toRemove.prev;
    } else {
      tail = toRemove.prev;
    }

    // Clearing the links stops the removed node from keeping its neighbours reachable.
    toRemove.next = null;
    toRemove.prev = null;
    return toRemove.value;
  }

  @Override
  public final int hashCode() {
    int h = 0;
    Iterator<Map.Entry<K, V>> i = iterator();
    while (i.hasNext()) {
      // The hash is a sum of entry hashes, so it does not depend on order, even though equals
      // does.
      h += i.next().hashCode();
    }
    return h;
  }

  @Override
  public final Iterator<Map.Entry<K, V>> iterator() {
    AscendingIterator<K, V> iterator = new AscendingIterator<K, V>(head, tail);
    // Registration lets remove adjust this iterator; equals, hashCode and toString each register
    // one through this call.
    listeners.put(iterator, false);
    return iterator;
  }

  @Override
  public final String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("[");
    for (Iterator<Map.Entry<K, V>> iter = iterator(); iter.hasNext();) {
      builder.append(iter.next().toString());
      if (iter.hasNext()) {
        builder.append(", ");
      }
    }
    builder.append("]");
    return builder.toString();
  }

  public abstract static class Listener<K,V> {
    public abstract void onNodeRemoved(Node<K,V> node);
  }

  public static final class Node<K, V> implements Map.Entry<K, V> {
    public final K key;
    public final V value;
    public Node<K, V> next;
    public Node<K, V> prev;

    public Node(K key, V value) {
      this.key = key;
      this.value = value;
    }

    @Override
    public final K getKey() {
      return key;
    }

    @Override
    public final V getValue() {
      return value;
    }

    @Override
    public final V setValue(V value) {
      throw new UnsupportedOperationException(
          "An entry modification is not supported"
      );
    }

    @Override
    public final boolean equals(Object obj) {
      if (obj == this) {
        return true;
      }
      if (!(obj instanceof Node<?, ?>)) {
        return false;
      }
      Node<?, ?> entry = (Node<?, ?>) obj;
      Object key = entry.getKey();
      Object value = entry.getValue();
      Boolean keysEqual = getKey().equals(key);
      return keysEqual && getValue().equals(value);
    }

    @Override
    public final int hashCode() {
      // The hash is the XOR of the key and value hashes, so both must be non-null here, as in
      // equals.
      return key.hashCode() ^ value.hashCode();
    }

    @Override
    public final String toString() {
      return key + "=" + value;
    }
  }

  public static abstract class BaseIterator<K, V> extends Listener<K, V> implements Iterator {
    /**
     * end is the tail captured at creation, so nodes appended afterwards are not visited.
     */
    public Node<K, V> end;
    public Node<K, V> cursor;

    public BaseIterator(Node<K, V> start, Node<K, V> expectedEnd) {
      this.end = expectedEnd;
      this.cursor = start;
    }

    @Override
    public final void onNodeRemoved(Node<K, V> node) {
      // If the removed node is both the cursor and the end, nothing is left to visit.
      if (end == node && node == cursor) {
        cursor = null;
        end = null;
      }
      // Take list A,B,C with cursor B and end C: removing C sets end to B, so next returns B and
      // then stops.
      if (end == node) {
        end = previous(end);
      }
      // Removing B instead moves the cursor to B.next, which is C; B is still linked because
      // remove calls listeners before unlinking it.
      if (cursor == node) {
        cursor = cursor != end && end != null ? nextNode(cursor) : null;
      }
    }

    @Override
    public final boolean hasNext() {
      return cursor != null;
    }

    @Override
    public final Object next() {
      Node<K, V> result = cursor;
      // Stop once the expected end has been returned
      cursor = cursor != end && end != null ? nextNode(cursor) : null;
      return result;
    }

    public abstract Node<K,V> previous(Node<K,V> node);

    public abstract Node<K,V> nextNode(Node<K,V> node);
  }

  public static final class AscendingIterator<K, V> extends BaseIterator<K, V> {
    public AscendingIterator(Node<K, V> start, Node<K, V> expectedEnd) {
      super(start, expectedEnd);
    }

    @Override
    public final Node<K, V> previous(Node<K, V> node) {
      return node.prev;
    }

    @Override
    public final Node<K, V> nextNode(Node<K, V> node) {
      return node.next;
    }
  }

  /**
   * Walks from tail toward head by swapping next and prev, so previous here moves toward the tail.
   */
  public static final class DescendingIterator<K, V> extends BaseIterator<K, V> {
    public DescendingIterator(Node<K, V> start, Node<K, V> expectedEnd) {
      super(start, expectedEnd);
    }

    @Override
    public final Node<K, V> previous(Node<K, V> node) {
      return node.next;
    }

    @Override
    public final Node<K, V> nextNode(Node<K, V> node) {
      return node.prev;
    }
  }

  /**
   * Iterator that listen to modification ({@link Listener#onNodeRemoved(Node)} in underlying map)
   * and takes them into account.
   */
  public final class ListenerIterator extends Listener<K, V> implements Iterator {
    public Node<K, V> cursor;
    /**
     * Stays true until the first next call. It becomes true again when the cursor node is removed
     * and has no predecessor, so the next step restarts at head.
     */
    public boolean started = true;

    @Override
    public final void onNodeRemoved(Node<K, V> node) {
      if (node == cursor) {
        // Stepping back to prev means the following next returns the removed node's successor,
        // reached through prev.next.
        cursor = cursor.prev;
        started = cursor == null;
      }
    }

    @Override
    public final boolean hasNext() {
      if (started) {
        return head != null;
      }
      return cursor != null && cursor.next != null;
    }

    @Override
    public final Object next() {
      if (started) {
        cursor = head;
        started = false;
      } else {
        cursor = cursor != null ? cursor.next : null;
      }
      return cursor;
    }
  }
}
