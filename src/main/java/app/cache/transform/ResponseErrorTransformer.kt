/*
 * Turns a response-level failure into a stream error: subscription moves to the IO scheduler, and
 * each emitted response is checked in doOnNext. A response with success false throws ApiException
 * there, so downstream gets onError instead of the item.
 */
package app.cache.transform

import android.text.TextUtils
import com.torleren.ferrari.App
import com.torleren.ferrari.net.service.model.response.BasicResponse
import app.cache.AppCache
import app.errors.ApiException
import app.errors.ErrorCode
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.ObservableTransformer
import io.reactivex.schedulers.Schedulers

class ResponseErrorTransformer<T: BasicResponse>: ObservableTransformer<T, T> {

    override fun apply(upstream: Observable<T>): ObservableSource<T> {
        return upstream
                .subscribeOn(Schedulers.io())
                .doOnNext { checkResponse(it) }
    }

    // A failed response becomes an ApiException; two error codes also clear the cache first.
    private fun checkResponse(response: BasicResponse?) {
        if (response != null && !response.success) {
            if (TextUtils.equals(response.code, ErrorCode.RT_NOBEL_ERROR_1010.code)
                    || TextUtils.equals(response.code, ErrorCode.RT_NOBEL_ERROR_1017.code)) {
                // The cache is cleared before the throw, so it is already empty by the time
                // onError reaches subscribers.
                AppCache.clear(App.getAppContext())
            }
            throw ApiException(response.code, response.msg)
        }
    }
}
