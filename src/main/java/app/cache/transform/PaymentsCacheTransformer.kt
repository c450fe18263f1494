package app.cache.transform

import android.content.Context
import com.torleren.ferrari.net.service.model.response.PaymentsResponse
import app.cache.AppCache
import wc.e_2
import wc.f_2
import wc.g_2

class PaymentsCacheTransformer(private var context: Context): g_2<PaymentsResponse, PaymentsResponse> {

    override fun a(upstream: e_2<PaymentsResponse>): f_2<PaymentsResponse> {
        return upstream
                .r { saveResponse(it) }
    }

    private fun saveResponse(response: PaymentsResponse) {
        // Failed responses and empty payment lists are never saved, so they do not replace
        // previously cached payments.
        if (!response.success || response.obj.isNullOrEmpty()) {
            return
        }
        AppCache.savePayments(context, response)
    }
}
