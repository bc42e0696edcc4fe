/*
 * Walks an array front to back through a public index field.
 */
package o8

/**
 * Read-only iterator over the elements of an array.
 */
internal class ArrayIterator<T>(@JvmField val array: Array<T>) : Iterator<T> {
    @JvmField
    var index = 0

    override fun hasNext(): Boolean {
        return index < array.size
    }

    override operator fun next(): T {
        try {
            return array[index++]
        } catch (e: ArrayIndexOutOfBoundsException) {
            // Undoes the post-increment so index stays at array.size after a failed call.
            index--
            throw NoSuchElementException(e.message)
        }
    }
}
