package app.cache.transform

import wc.e_2
import wc.f_2
import wc.g_2

/**
 * Builds a new transformer on every call; T is inferred from the stream it is applied to.
 */
fun <T> schedulers(): g_2<T, T> {

    return g_2 {
        applySchedulers(it)
    }
}

private fun <T> applySchedulers(upstream: e_2<T>): f_2<T> {
    return upstream
            .V(od.a_2.b())
            .J(zc.a_2.a())
}
