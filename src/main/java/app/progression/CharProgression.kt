/*
 * Iterates chars from start by a fixed step. endInclusive holds the last value the step actually
 * reaches, computed through IntProgression.
 */
package app.progression

open class CharProgression(start: Char, endInclusive: Char, private val step: Int) : Iterable<Char> {
    val start: Char

    // The last element actually reached from start with the given step.
    val endInclusive: Char

    init {
        if (step == 0) throw IllegalArgumentException("Step must be non-zero.")
        if (step == Int.MIN_VALUE) throw IllegalArgumentException("Step must be greater than Int.MIN_VALUE to avoid overflow on negation.")
        this.start = start
        // For example, 'a' to 'e' with step 2 stores 'e', while step 3 stores 'd' (97, 100).
        this.endInclusive = IntProgression.fromClosedRange(start.code, endInclusive.code, step).last.toChar()
    }

    override fun iterator(): CharIterator = CharProgressionIterator(start, endInclusive, step)

    companion object
}
