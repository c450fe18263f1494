/*
 * A step-one char progression with value equality, under which all empty ranges are equal and
 * share hash -1.
 */
package app.progression

class CharRange(start: Char, endInclusive: Char) : CharProgression(start, endInclusive, 1) {

    fun isEmpty(): Boolean = start > endInclusive

    override fun equals(other: Any?): Boolean =
        other is CharRange && (isEmpty() && other.isEmpty() ||
                start == other.start && endInclusive == other.endInclusive)

    override fun hashCode(): Int =
        if (isEmpty()) -1 else 31 * start.code + endInclusive.code

    override fun toString(): String = "$start..$endInclusive"

    companion object {
        init {
            /** An empty range of values of type Char. */
            CharRange('\u0001', '\u0000')
        }
    }
}
