/*
 * Provides one shared instance through a private constructor, plus a static method whose body is
 * empty.
 */
package app.util

class Sentinel private constructor() {

    companion object {

        @JvmStatic
        fun doNothing() {
        }

        @JvmField
        val instance: Sentinel = Sentinel()
    }
}
