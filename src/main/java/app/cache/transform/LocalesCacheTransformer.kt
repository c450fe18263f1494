/*
 * Passes locale responses through unchanged while storing each successful one in AppCache as a
 * side effect of emission.
 */
package app.cache.transform

import android.content.Context
import com.torleren.ferrari.net.service.model.response.LocalesResponse
import app.cache.AppCache
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.ObservableTransformer

class LocalesCacheTransformer(private var context: Context): ObservableTransformer<LocalesResponse, LocalesResponse> {

    override fun apply(upstream: Observable<LocalesResponse>): ObservableSource<LocalesResponse> {
        return upstream
                .doOnNext { saveResponse(it) }
    }

    private fun saveResponse(response: LocalesResponse) {
        // Only the success flag is checked here, so any successful response is cached whatever its
        // payload holds.
        if (!response.success) {
            return
        }
        AppCache.saveLocales(context, response)
    }
}
