/*
 * Stores each successful payment response with a non-empty obj into AppCache while passing every
 * response downstream unchanged.
 */
package app.cache.transform

import android.content.Context
import com.torleren.ferrari.net.service.model.response.PaymentsResponse
import app.cache.AppCache
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.ObservableTransformer

class PaymentsCacheTransformer(private var context: Context): ObservableTransformer<PaymentsResponse, PaymentsResponse> {

    override fun apply(upstream: Observable<PaymentsResponse>): ObservableSource<PaymentsResponse> {
        return upstream
                .doOnNext { saveResponse(it) }
    }

    private fun saveResponse(response: PaymentsResponse) {
        // Either check returns early; for example, success true with an empty obj list is not
        // saved.
        if (!response.success || response.obj.isNullOrEmpty()) {
            return
        }
        AppCache.savePayments(context, response)
    }
}
