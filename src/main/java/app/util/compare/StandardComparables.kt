/*
 * An open subclass of DefaultComparables that declares no members of its own.
 */
package app.util.compare

internal open class StandardComparables : DefaultComparables() {

}
