/*
 * Compares two comparable values that may be null, ordering nulls first.
 */
package app.util.compare

internal open class Comparables {
    companion object {
        @JvmStatic
        fun <T : Comparable<T>?> compareNullable(a: T, b: T): Int {
            // The same reference, including two nulls, gives 0. A null a gives -1, a null b gives
            // 1, and otherwise compareTo decides.
            return when {
                a === b -> 0
                a == null -> -1
                b == null -> 1
                else -> a.compareTo(b)
            }
        }
    }
}
