/*
 * Gives MapCollections views direct access to an ArrayMap, whose array stores each key and its
 * value side by side.
 */
package util.collections;

import java.util.Map;

public final class ArrayMapCollections extends MapCollections<Object,Object> {
    public final ArrayMap mMap;

    public ArrayMapCollections(ArrayMap map) {
        mMap = map;
    }

    @Override
    public final int colGetSize() {
        return mMap.size;
    }

    @Override
    public final Object colGetEntry(int index, int offset) {
        // Offset 0 reads the key and 1 the value; entry 3 has its key at slot 6 and its value at
        // slot 7.
        return mMap.array[(index<<1) + offset];
    }

    @Override
    public final int colIndexOfKey(Object key) {
        return mMap.indexOfKey(key);
    }

    @Override
    public final int colIndexOfValue(Object value) {
        return mMap.indexOfValue(value);
    }

    @Override
    public final Map<Object,Object> colGetMap() {
        return mMap;
    }

    @Override
    public final void colPut(Object key, Object value) {
        mMap.put(key, value);
    }

    @Override
    public final Object colSetValue(int index, Object value) {
        // Only the value slot is overwritten, so the key and its hash keep their place and the
        // sorted order stays valid.
        int valueIndex = (index << 1) + 1;
        Object[] array = mMap.array;
        Object old = array[valueIndex];
        array[valueIndex] = value;
        return old;
    }

    @Override
    public final void colRemoveAt(int index) {
        mMap.removeAt(index);
    }

    @Override
    public final void colClear() {
        mMap.clear();
    }
}
