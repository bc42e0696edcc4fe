package o8

/**
 * Reference to a Java class, used when Kotlin reflection is not available.
 */
internal class ClassReference(@JvmField val jClass: Class<*>) : c_2 {
    override fun a(): Class<*> {
        return jClass
    }

    /**
     * Equality and hash use only the wrapped class, so two references to one class are equal.
     */
    override fun equals(other: Any?): Boolean = other is ClassReference && jClass == other.jClass

    override fun hashCode(): Int = jClass.hashCode()

    override fun toString(): String = jClass.toString() + " (Kotlin reflection is not available)"
}
