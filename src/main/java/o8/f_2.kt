package o8

/**
 * Exposes the number of parameters of a function.
 */
interface f_2<R> {
    /**
     * Number of parameters the function takes; zero for a function without parameters.
     */
    val arity: Int
}
