/*
 * Forwards recommended-area responses unchanged and saves each one whose success flag is set into
 * AppCache. Because the save runs in doOnNext, it happens on the thread that delivers the item,
 * before downstream observers receive it.
 */
package app.cache.transform

import android.content.Context
import com.torleren.ferrari.net.service.model.response.RecommendAreasResponse
import app.cache.AppCache
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.ObservableTransformer

class RecommendAreasCacheTransformer(private val context: Context): ObservableTransformer<RecommendAreasResponse, RecommendAreasResponse> {

    override fun apply(upstream: Observable<RecommendAreasResponse>): ObservableSource<RecommendAreasResponse> {
        return upstream
                .doOnNext { saveResponse(it) }
    }

    private fun saveResponse(response: RecommendAreasResponse) {
        if (!response.success) {
            return
        }
        AppCache.saveRecommendAreas(context, response)
    }
}
