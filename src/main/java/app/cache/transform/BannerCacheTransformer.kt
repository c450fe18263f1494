/*
 * Writes each successful, non-empty banner response into AppCache as a side effect of emission and
 * passes every response downstream unchanged.
 */
package app.cache.transform

import android.content.Context
import com.torleren.ferrari.net.service.model.response.BannerResponse
import app.cache.AppCache
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.ObservableTransformer

class BannerCacheTransformer(private var context: Context): ObservableTransformer<BannerResponse, BannerResponse> {

    override fun apply(upstream: Observable<BannerResponse>): ObservableSource<BannerResponse> {
        return upstream
                .doOnNext { saveResponse(it) }
    }

    private fun saveResponse(response: BannerResponse) {
        // A failed call or a null or empty obj list returns early, so the cache is not written for
        // that response.
        if (!response.success || response.obj.isNullOrEmpty()) {
            return
        }
        AppCache.saveBanner(context, response)
    }
}
