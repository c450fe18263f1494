package app.auth

import java.util.concurrent.TimeUnit

class RetryOnError(private var maxCount: Int, private val delayMills: Long) : cd.d_2<wc.e_2<out Throwable>, wc.f_2<Any>> {

    private var count = 0

    override fun a(t: wc.e_2<out Throwable>): wc.f_2<Any> {
        return t.x { throwable ->
            if (++count < maxCount) {
                return@x wc.e_2.a0(
                    delayMills,
                    TimeUnit.MILLISECONDS
                )
            }
            wc.e_2.u(throwable)
        }
    }
}
