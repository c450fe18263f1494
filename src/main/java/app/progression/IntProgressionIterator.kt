/*
 * Yields ints from first toward last by step. When empty, next holds last and hasNext is false
 * from the start.
 */
package app.progression

import java.util.NoSuchElementException

class IntProgressionIterator(first: Int, private val last: Int, private val step: Int) : IntIterator() {
    private var hasMore = if (step > 0) first <= last else first >= last
    private var next = if (hasMore) first else last

    override fun hasNext(): Boolean = hasMore

    override fun nextInt(): Int {
        val value = next
        // Testing for last before adding step stops at last without stepping past it, so
        // 1..Int.MAX_VALUE does not overflow.
        if (value == last) {
            if (!hasMore) throw NoSuchElementException()
            hasMore = false
        } else {
            next += step
        }
        return value
    }
}
