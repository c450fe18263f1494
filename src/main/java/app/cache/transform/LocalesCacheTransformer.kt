package app.cache.transform

import android.content.Context
import com.torleren.ferrari.net.service.model.response.LocalesResponse
import app.cache.AppCache
import wc.e_2
import wc.f_2
import wc.g_2

class LocalesCacheTransformer(private var context: Context): g_2<LocalesResponse, LocalesResponse> {

    override fun a(upstream: e_2<LocalesResponse>): f_2<LocalesResponse> {
        return upstream
                .r { saveResponse(it) }
    }

    private fun saveResponse(response: LocalesResponse) {
        // Only successful responses are cached; unlike banners, an empty or null locale list is
        // still saved.
        if (!response.success) {
            return
        }
        AppCache.saveLocales(context, response)
    }
}
