package util.collections;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * A Map over SimpleArrayMap storage. All three views are built on first request around one shared
 * ArrayMapCollections.
 */
public final class ArrayMap<K,V> extends SimpleArrayMap<K,V> implements Map<K,V>{

    public ArrayMapCollections collectionView;

    public ArrayMap(){
        super();
    }

    public ArrayMap(int c){
        super(c);
    }

    public ArrayMap(ArrayMap map){
        super();
        if (map != null){
            int otherSize = map.size;
            // Capacity must be in place first, so the raw copies below have room.
            ensureCapacity(size + otherSize);
            // Right after super() this map is empty, so the arrays are copied directly: otherSize
            // hashes and twice as many key/value slots. For example, 3 entries copy 3 hashes and 6
            // slots.
            if (size == 0) {
                if (otherSize > 0) {
                    System.arraycopy(map.hashes, 0, hashes, 0, otherSize);
                    System.arraycopy(map.array, 0, array, 0, otherSize << 1);
                    size = otherSize;
                }
            } else {
                for (int i = 0; i < otherSize; i++) {
                    put((K) map.keyAt(i), (V) map.valueAt(i));
                }
            }
        }
    }

    /**
     * Return a map view onto the data in this collection.  Note that
     * various fast path internal data structures are only allocated the
     * first time a map is requested, so if multiple of these map views
     * are used on this object only the first will incur overhead in using
     * it.
     */
    @Override
    public Set<Entry<K,V>> entrySet() {
        // The view and its entry set are created on first use and cached, so repeated calls return
        // the same set.
        if (this.collectionView == null) {
            this.collectionView = new ArrayMapCollections(this);
        }
        MapCollections collection = this.collectionView;
        if (collection.entrySet == null) {
            collection.entrySet = collection.new EntrySet();
        }
        return collection.entrySet;
    }

    @Override
    public Set<K> keySet() {
        if (this.collectionView == null) {
            this.collectionView = new ArrayMapCollections(this);
        }
        MapCollections collection = this.collectionView;
        if (collection.keySet == null) {
            collection.keySet = collection.new KeySet();
        }
        return collection.keySet;
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> map) {
        // Grows once for the case where no incoming key is present yet. Duplicate keys only
        // overwrite values and leave spare room.
        ensureCapacity(size + map.size());
        for (Entry<? extends K, ? extends V> entry : map.entrySet()) {
            put(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public Collection<V> values() {
        if (this.collectionView == null) {
            this.collectionView = new ArrayMapCollections(this);
        }
        MapCollections collection = this.collectionView;
        if (collection.values == null) {
            collection.values = collection.new ValuesCollection();
        }
        return collection.values;
    }
}
