/*
 * An open subclass of Comparables that declares no members of its own.
 */
package app.util.compare

internal open class DefaultComparables : Comparables() {
}
