package app.cache.transform

import android.content.Context
import com.torleren.ferrari.net.service.model.response.RecommendAreasResponse
import app.cache.AppCache
import wc.e_2
import wc.f_2
import wc.g_2

class RecommendAreasCacheTransformer(private val context: Context): g_2<RecommendAreasResponse, RecommendAreasResponse> {

    override fun a(upstream: e_2<RecommendAreasResponse>): f_2<RecommendAreasResponse> {
        return upstream
                .r { saveResponse(it) }
    }

    private fun saveResponse(response: RecommendAreasResponse) {
        // Only successful responses are cached; an empty or null area list is still passed to
        // saveRecommendAreas.
        if (!response.success) {
            return
        }
        AppCache.saveRecommendAreas(context, response)
    }
}
