/*
 * Declares an open class with no members, which others may extend.
 */
package app.progression

open class RangesBase
