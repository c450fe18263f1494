/*
 * Yields chars from first toward last by step, ending when the current value equals last, so last
 * must be reachable.
 */
package app.progression

import java.util.NoSuchElementException

class CharProgressionIterator(first: Char, private val last: Char, private val step: Int) : CharIterator() {
    private var hasMore = if (step > 0) first <= last else first >= last
    private var next = if (hasMore) first.code else last.code

    override fun hasNext(): Boolean = hasMore

    override fun nextChar(): Char {
        val value = next
        // Reaching last clears hasMore, and any further call throws NoSuchElementException.
        if (value == last.code) {
            if (!hasMore) throw NoSuchElementException()
            hasMore = false
        } else {
            next += step
        }
        return value.toChar()
    }
}
