package app.collections;

import java.util.HashMap;

/**
 * Linked HashMap that allows finding elements in O(1) time.
 *
 * @param <K> the type of keys maintained by this map
 * @param <V> the type of mapped values
 */
public final class LinkedCache<K, V> extends SafeIterableMap<K, V> {

  /**
   * Maps each key to its list node so lookups are O(1) instead of the base class's linear scan; it
   * must stay in step with the list.
   */
  public final HashMap<K, Node<K, V>> index = new HashMap<K, Node<K, V>>();

  @Override
  public final Node<K, V> findEntry(K k) {
    return index.get(k);
  }

  @Override
  public final V put(K key, V v) {
    // An existing key keeps its stored value, which is returned; the new value is dropped.
    Node<K, V> current = findEntry(key);
    if (current != null) {
      return current.value;
    }
    HashMap<K, Node<K, V>> i = index;
    Node<K, V> newNode = new Node<K, V>(key, v);
    size++;
    if (tail == null) {
      head = newNode;
      tail = head;
    } else {
      tail.next = newNode;
      newNode.prev = tail;
      tail = newNode;
    }
    i.put(key, newNode);
    return null;
  }

  @Override
  public final V remove(K key) {
    // The base remove finds the node through findEntry, which reads this index, so the key must be
    // dropped from the index only afterwards.
    V v = super.remove(key);
    index.remove(key);
    return v;
  }
}
