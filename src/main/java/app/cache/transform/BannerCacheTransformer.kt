package app.cache.transform

import android.content.Context
import com.torleren.ferrari.net.service.model.response.BannerResponse
import app.cache.AppCache
import wc.e_2
import wc.f_2
import wc.g_2

class BannerCacheTransformer(private var context: Context): g_2<BannerResponse, BannerResponse> {

    override fun a(upstream: e_2<BannerResponse>): f_2<BannerResponse> {
        return upstream
                .r { saveResponse(it) }
    }

    private fun saveResponse(response: BannerResponse) {
        // Failed responses and empty banner lists are never saved, so they do not replace
        // previously cached banners.
        if (!response.success || response.obj.isNullOrEmpty()) {
            return
        }
        AppCache.saveBanner(context, response)
    }
}
