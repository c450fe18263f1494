package app.auth

import java.util.concurrent.TimeUnit

class PollingRetry(private var maxCount: Int, private val delayMills: Long) : cd.d_2<wc.e_2<Any>, wc.f_2<Long?>> {
    private var count = 0
    override fun a(t: wc.e_2<Any>): wc.f_2<Long?> {
        return t.x {
            if (++count < maxCount) {
                return@x wc.e_2.a0(delayMills, TimeUnit.MILLISECONDS)
            }
            wc.e_2.u(Throwable("Polling work finished"))
        }
    }

}
