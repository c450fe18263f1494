/*
 * Exposes one shared Symbol named NULL as a static field for use as a marker.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package coroutines.sentinel

import kotlinx.coroutines.internal.Symbol

internal object Sentinels {
    @JvmField
    val nullToken = Symbol("NULL")

    init {
        Symbol("DONE")
    }
}
