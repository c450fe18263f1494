package app.progression

import java.util.NoSuchElementException
import kotlin.random.Random
import kotlin.random.nextInt

/**
 * Returns a range from this value up to but excluding the given end value.
 */
infix fun Int.until(endExclusive: Int): IntRange {
    // The parameter is the exclusive end. When it is Int.MIN_VALUE, subtracting 1 would wrap
    // around to Int.MAX_VALUE.
    if (endExclusive <= Int.MIN_VALUE) {
        return IntRange.EMPTY
    }
    // 0 until 3 gives 0..2.
    return IntRange(this, endExclusive - 1)
}

/**
 * Specifies a progression from this value down to endInclusive, with decreasing elements (akin to calling step(-1))
 */
infix fun Int.downTo(endInclusive: Int): IntProgression {
    // 5 downTo 1 yields 5, 4, 3, 2, 1, and 1 downTo 5 is empty.
    return IntProgression.fromClosedRange(this, endInclusive, -1)
}

/**
 * Returns a random element from this range using the specified source of randomness.
 *
 * @throws NoSuchElementException if this range is empty.
 */
fun IntRange.randomFrom(random: Random): Int {
    try {
        // An empty range makes nextInt throw IllegalArgumentException, which is rethrown as
        // NoSuchElementException with the same message.
        return random.nextInt(this)
    } catch (e: IllegalArgumentException) {
        throw NoSuchElementException(e.message)
    }
}

/**
 * Ensures that this value lies in the specified range [minimumValue, maximumValue].
 *
 * @return this value if it's in the range, or [minimumValue] if this value is less than [minimumValue], or [maximumValue] if this value is greater than [maximumValue].
 */
fun coerceIn(value: Int, minimumValue: Int, maximumValue: Int): Int {
    // When minimumValue equals maximumValue, that value is always returned.
    if (minimumValue > maximumValue) throw IllegalArgumentException("Cannot coerce value to an empty range: maximum $maximumValue is less than minimum $minimumValue.")
    return when {
        value < minimumValue -> minimumValue
        value > maximumValue -> maximumValue
        else -> value
    }
}

/**
 * Ensures that this value is not less than the specified [minimumValue].
 *
 * @return this value if it's greater than or equal to the [minimumValue], otherwise the [minimumValue].
 */
fun Float.coerceAtLeast(minimumValue: Float): Float {
    // Comparisons with NaN are false, so a NaN receiver or a NaN minimumValue returns this
    // unchanged.
    return if (this < minimumValue) minimumValue else this
}

/**
 * Ensures that this value is not less than the specified [minimumValue].
 *
 * @return this value if it's greater than or equal to the [minimumValue], otherwise the [minimumValue].
 */
fun Int.coerceAtLeast(minimumValue: Int): Int {
    return if (this < minimumValue) minimumValue else this
}

/**
 * Ensures that this value is not less than the specified [minimumValue].
 *
 * @return this value if it's greater than or equal to the [minimumValue], otherwise the [minimumValue].
 */
fun Long.coerceAtLeast(minimumValue: Long): Long {
    return if (this < minimumValue) minimumValue else this
}

/**
 * Ensures that this value is not greater than the specified [maximumValue].
 *
 * @return this value if it's less than or equal to the [maximumValue], otherwise the [maximumValue].
 */
fun Float.coerceAtMost(maximumValue: Float): Float {
    // NaN behaves the same way here: either a NaN receiver or a NaN maximumValue returns this.
    return if (this > maximumValue) maximumValue else this
}

/**
 * Ensures that this value is not greater than the specified [maximumValue].
 *
 * @return this value if it's less than or equal to the [maximumValue], otherwise the [maximumValue].
 */
fun Int.coerceAtMost(maximumValue: Int): Int {
    return if (this > maximumValue) maximumValue else this
}

/**
 * Ensures that this value is not greater than the specified [maximumValue].
 *
 * @return this value if it's less than or equal to the [maximumValue], otherwise the [maximumValue].
 */
fun Long.coerceAtMost(maximumValue: Long): Long {
    return if (this > maximumValue) maximumValue else this
}
