package util.collections;

import common.Checks;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

/**
 * A set kept in two parallel arrays sorted by hash, where hashes[i] belongs to elements[i]. A
 * lookup binary-searches hashes, then scans the run of equal hashes. null is stored with hash 0.
 */
public final class ArraySet<E> implements Collection<E>, Set<E> {
    private static final int BASE_SIZE = 4;
    private static final int CACHE_SIZE = 10;

    public static final Object[] emptyObjects = new Object[0];
    public static final int[] emptyInts = new int[0];

    /**
     * Free lists of retired arrays shared by all instances and guarded by the ArraySet.class lock.
     * Each cached elements array links to the next in slot 0 and holds its paired hashes in slot
     * 1. cacheBase keeps length 8 and cacheSmall length 4, each at most CACHE_SIZE deep.
     */
    public static Object[] cacheBase;
    public static int cacheBaseSize;

    public static Object[] cacheSmall;
    public static int cacheSmallSize;

    public int[] hashes;
    public Object[] elements;
    public int size;

    /**
     * Hands arrays of length 4 or 8 back to the shared caches for reuse.
     */
    public static void recycle(int[] hashes, Object[] elements, int size) {
        // Only arrays of length exactly 8 or 4 are cached. When a list is already full, or the
        // length differs, the arrays are simply dropped.
        if (hashes.length == (BASE_SIZE * 2)) {
            synchronized (ArraySet.class) {
                if (cacheBaseSize < CACHE_SIZE) {
                    elements[0] = cacheBase;
                    elements[1] = hashes;
                    // Clears element references past the two link slots so a cached array keeps no
                    // elements alive. Slots at or past size are already null.
                    for (int i = size-1; i >= 2; i--) {
                        elements[i] = null;
                    }
                    cacheBase = elements;
                    cacheBaseSize++;
                }
            }
        } else if (hashes.length == BASE_SIZE) {
            synchronized (ArraySet.class) {
                if (cacheSmallSize < CACHE_SIZE) {
                    elements[0] = cacheSmall;
                    elements[1] = hashes;
                    for (int i = size-1; i >= 2; i--) {
                        elements[i] = null;
                    }
                    cacheSmall = elements;
                    cacheSmallSize++;
                }
            }
        }
    }

    public ArraySet() {
        this(0);
    }

    public ArraySet(int capacity) {
        // Capacity 0 shares the static empty arrays; the first add allocates real ones.
        if (capacity == 0) {
            hashes = emptyInts;
            elements = emptyObjects;
        } else {
            allocate(capacity);
        }
        size = 0;
    }

    /**
     * @return the sum of the hash codes of the elements.
     */
    @Override
    public int hashCode() {
        final int[] hashes = this.hashes;
        int result = 0;
        // Summing with int wraparound matches the Set hashCode contract, and null contributes 0.
        for (int i = 0, s = size; i < s; i++) {
            result += hashes[i];
        }
        return result;
    }

    /**
     * Finds the index of a provided item.
     *
     * @param key   The item to search for.
     * @param hash  The hashcode of the item to search for.
     * @return Returns the index of the item if it exists, or the bitwise complement
     * of the index where it would be inserted.
     */
    public int indexOfKeyWithHash(int hash, Object key) {
        final int N = size;
        // ~0 is -1, meaning the key would be inserted at index 0.
        if (N == 0) {
            return ~0;
        }

        int index = Checks.binarySearch(N, hash, hashes);

        // If there's nothing there, don't bother.
        if (index < 0) {
            return index;
        }

        // If we match, great!
        if (key.equals(elements[index])) {
            return index;
        }

        // Need to search on either side.
        int end;
        // end finishes one past the run of equal hashes, so a new key is inserted after its
        // equal-hash neighbours. For example, with hashes [3,5,5,9] and an unequal key of hash 5,
        // the result is ~3.
        for (end = index + 1; end < N && hashes[end] == hash; end++) {
            if (key.equals(elements[end])) {
                return end;
            }
        }

        for (int i = index - 1; i >= 0 && hashes[i] == hash; i--) {
            if (key.equals(elements[i])) {
                return i;
            }
        }

        return ~end;
    }

    /**
     * Finds the index of the null item in the array.
     *
     * @return Returns the index of the item if it exists, or the bitwise complement
     * of the index where it would be inserted.
     */
    public int indexOfNull() {
        final int N = size;
        if (N == 0) {
            return ~0;
        }

        // null shares hash 0 with any element whose hashCode is 0, so the scan checks each slot
        // for null itself.
        int index = Checks.binarySearch(N, 0, hashes);

        if (index < 0) {
            return index;
        }

        if (null == elements[index]) {
            return index;
        }

        int end;
        for (end = index + 1; end < N && hashes[end] == 0; end++) {
            if (null == elements[end]) {
                return end;
            }
        }


        for (int i = index - 1; i >= 0 && hashes[i] == 0; i--) {
            if (null == elements[i]) {
                return i;
            }
        }

        return ~end;
    }

    public int indexOf(Object key) {
        return key == null ? indexOfNull() : indexOfKeyWithHash(key.hashCode(), key);
    }

    /**
     * Adds a value to the set.
     *
     * @return True if the value was not present in the array set and was added.
     */
    @Override
    public boolean add(E value) {
        final int hash;
        int index;
        if (value == null) {
            // null is always filed under hash 0, matching indexOfNull.
            hash = 0;
            index = indexOfNull();
        } else {
            hash = value.hashCode();
            index = indexOfKeyWithHash(hash, value);
        }
        if (index >= 0) {
            return false;
        }

        // A miss returns the complement of the insertion point, so ~index recovers it.
        index = ~index;
        final int sz = size;
        // Growth sizes: 0 to 3 elements grow to 4, 4 to 7 grow to 8, and 8 or more grow by half.
        // For example, 12 grows to 18.
        if (sz >= hashes.length) {
            int n = 8;
            if (sz >= 8) {
                n = (sz >> 1) + sz;
            } else if (sz < BASE_SIZE) {
                n = BASE_SIZE;
            }

            final int[] ohashes = hashes;
            final Object[] oelements = elements;
            allocate(n);

            if (hashes.length > 0) {
                System.arraycopy(ohashes, 0, hashes, 0, ohashes.length);
                System.arraycopy(oelements, 0, elements, 0, oelements.length);
            }

            // The old contents must be copied before recycle, because recycle overwrites slots 0
            // and 1 and clears the rest.
            recycle(ohashes, oelements, size);
        }

        // Shifts the tail one slot right to open index while keeping hashes sorted.
        if (index < sz) {
            System.arraycopy(hashes, index, hashes, index + 1, sz - index);
            System.arraycopy(elements, index, elements, index + 1, size - index);
        }

        hashes[index] = hash;
        elements[index] = value;
        size++;
        return true;
    }

    @Override
    public boolean addAll(Collection<? extends E> collection) {
        final int needed = collection.size() + size;
        final int[] ohashes = hashes;
        boolean result = false;
        // Grows once to fit every incoming element, then adds them one by one. Duplicates leave
        // spare capacity.
        if (ohashes.length < needed) {
            final Object[] oelements = elements;
            allocate(needed);
            if (size > 0) {
                System.arraycopy(ohashes, 0, hashes, 0, size);
                System.arraycopy(oelements, 0, elements, 0, size);
            }
            recycle(ohashes, oelements, size);
        }
        for (E value : collection) {
            result |= add(value);
        }
        return result;
    }

    @Override
    public void clear() {
        if (size != 0) {
            recycle(hashes, elements, size);
            hashes = emptyInts;
            elements = emptyObjects;
            size = 0;
        }
    }

    @Override
    public boolean contains(Object key) {
        return indexOf(key) >= 0;
    }

    /**
     * Removes an entry from the ArraySet by index. This is similar to {@link #remove(Object)}
     * but avoids a binarysearch for the hash to find the element.
     */
    public void removeAt(int index) {
        final Object old = elements[index];
        final int osize = size;
        // Removing the only element hands the arrays to the cache and switches back to the shared
        // empty arrays.
        if (osize <= 1) {
            recycle(hashes, elements, osize);

            hashes = emptyInts;
            elements = emptyObjects;
            size = 0;
        } else {
            // Shrinks when capacity is above 8 and less than a third is used. The new capacity is
            // 8, or 1.5 times the old size when that is over 8: 10 elements in 40 slots give 15.
            if (hashes.length > 8 && osize < hashes.length / 3) {
                int n = 8;
                if (osize > 8) {
                    n = osize + (osize >> 1);
                }

                final int[] ohashes = hashes;
                final Object[] oelements = elements;
                allocate(n);

                size--;
                if (index > 0) {
                    System.arraycopy(ohashes, 0, hashes, 0, index);
                    System.arraycopy(oelements, 0, elements, 0, index);
                }
                if (index < size) {
                    System.arraycopy(ohashes, index + 1, hashes, index, size - index);
                    System.arraycopy(oelements, index + 1, elements, index, size - index);
                }
            } else {
                size--;
                if (index < size) {
                    System.arraycopy(hashes, index + 1, hashes, index, size - index);
                    System.arraycopy(elements, index + 1, elements, index, size - index);
                }
                // Clears the vacated last slot so the removed element is not retained.
                elements[size] = null;
            }
        }
    }

    @Override
    public boolean remove(Object object) {
        final int index = indexOf(object);
        if (index >= 0) {
            removeAt(index);
            return true;
        }
        return false;
    }

    /**
     * Remove all values in the specified collection from this array set.
     *
     * @param collection The collection whose values should be removed from the array.
     * @return True if at least one item was removed from the array.
     */
    @Override
    public boolean removeAll(Collection<?> collection) {
        boolean result = false;
        for (Object value : collection) {
            result |= remove(value);
        }
        return result;
    }

    @Override
    public int size() {
        return size;
    }

    /**
     * Returns true if the array size is <= 0.
     */
    @Override
    public boolean isEmpty() {
        return size <= 0;
    }

    /**
     * Removes all values that are not in the specified collection.
     *
     * @param collection The collection of items to be retained.
     * @return {@code true} if this set was modified, {@code false} otherwise.
     */
    @Override
    public boolean retainAll(Collection<?> collection) {
        boolean result = false;
        // Walks backward so the left shift in removeAt never skips an element that has not been
        // checked.
        for (int i = size - 1; i >= 0; i--) {
            if (!collection.contains(elements[i])) {
                removeAt(i);
                result = true;
            }
        }
        return result;
    }

    /**
     * View used for iteration, created on first use.
     */
    public ArraySetCollections iteratorView;

    @Override
    public Iterator<E> iterator() {
        if (this.iteratorView == null) {
            this.iteratorView = new ArraySetCollections(this);
        }
        // The iterator comes from a view created on first use and reused on later calls.
        MapCollections view = this.iteratorView;
        if (view.keySet == null) {
            view.keySet = view.new KeySet();
        }
        return view.keySet.iterator();
    }

    /**
     * Determine if the array set contains all of the values in the specified collection.
     *
     * @param collection The collection to check for.
     * @return True if the array contains all of the items in the collection, false otherwise.
     */
    @Override
    public boolean containsAll(Collection<?> collection) {
        for (Object o : collection) {
            if (!contains(o)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Attempts to compare the contents of this set to the provided other set.
     *
     * @return true if this set and other contain the same elements.
     */
    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object instanceof Set) {
            Set<?> set = (Set<?>) object;
            // With equal sizes, every element being contained in the other set is enough for
            // equality.
            if (size() != set.size()) {
                return false;
            }

            // contains on the other set may throw for null or for a type it does not accept;
            // either case counts as not equal.
            try {
                for (int i = 0; i < size; i++) {
                    Object mine = elements[i];
                    if (!set.contains(mine)) {
                        return false;
                    }
                }
            } catch (NullPointerException ignored) {
                return false;
            } catch (ClassCastException ignored) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Returns an array containing all of the elements in this set.
     *
     * @see #toArray(Object[])
     */
    @Override
    public Object[] toArray() {
        Object[] result = new Object[size];
        System.arraycopy(elements, 0, result, 0, size);
        return result;
    }

    /**
     * Returns an array containing all of the elements in this set. If the
     * specified array is large enough to hold the elements, the specified
     * array is used, otherwise an array of the same type is created. If
     * the specified array is used and is larger than this array, the array
     * element following the collection elements is set to null.
     *
     * @see #toArray()
     */
    @SuppressWarnings("unchecked")
    @Override
    public <T> T[] toArray(T[] array) {
        if (array.length < size) {
            @SuppressWarnings("unchecked") T[] newArray =
                    (T[]) Array.newInstance(array.getClass().getComponentType(), size);
            array = newArray;
        }
        System.arraycopy(elements, 0, array, 0, size);
        if (array.length > size) {
            array[size] = null;
        }
        return array;
    }


    /**
     * This implementation composes a string by iterating over its elements. If
     * this array holds itself as an element, the string "(this Set)"
     * will appear in its place.
     */
    @Override
    public String toString() {
        if (isEmpty()) {
            return "{}";
        }
        StringBuilder buffer = new StringBuilder(size * 14);
        buffer.append('{');
        for (int i = 0; i < size; i++) {
            if (i > 0) {
                buffer.append(", ");
            }
            Object value = elements[i];
            if (value != this) {
                buffer.append(value);
            } else {
                buffer.append("(this Set)");
            }
        }
        buffer.append('}');
        return buffer.toString();
    }

       /**
         * Allocates arrays of the given size, reusing cached arrays for sizes 4 and 8.
         */
        public void allocate(int size) {
            // Takes the head of the matching free list: slot 0 links to the next cached array and
            // slot 1 holds the paired hashes. Both slots are cleared before use.
            if (size == 8) {
                synchronized (ArraySet.class) {
                    if (cacheBase != null) {
                        final Object[] array = cacheBase;
                        elements = array;
                        cacheBase = (Object[]) array[0];
                        hashes = (int[]) array[1];
                        array[1] = array[0] = null;
                        cacheBaseSize--;
                        return;
                    }
                }
            } else if (size == BASE_SIZE) {
                synchronized (ArraySet.class) {
                    if (cacheSmall != null) {
                        final Object[] array = cacheSmall;
                        elements = array;
                        cacheSmall = (Object[]) array[0];
                        hashes = (int[]) array[1];
                        array[1] = array[0] = null;
                        cacheSmallSize--;
                        return;
                    }
                }
            }

            // Any other size, or an empty cache, gets new arrays.
            hashes = new int[size];
            elements = new Object[size];
        }
    }
