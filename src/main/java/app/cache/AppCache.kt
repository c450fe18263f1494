/*
 * Persists app state as JSON text in a KeyValueStore, with one fixed key per kind of data. Every
 * save goes through put, which serializes the value or removes the key. Reads go through
 * readString and readObject, which return null when the key is absent. Only search history is
 * parsed with a Gson TypeToken. clear removes just the account, token, cards, orders and user info
 * keys, so locales, banner, payments, search history and recommended areas survive it.
 */
package app.cache

import android.content.Context
import com.google.gson.Gson
import com.torleren.ferrari.net.service.model.data.AreaModel
import com.torleren.ferrari.net.service.model.data.UserModel
import com.torleren.ferrari.net.service.model.response.BannerResponse
import com.torleren.ferrari.net.service.model.response.ECardDataResponse
import com.torleren.ferrari.net.service.model.response.LocalesResponse
import com.torleren.ferrari.net.service.model.response.PaymentsResponse
import com.torleren.ferrari.net.service.model.response.RecommendAreasResponse
import eb.KeyValueStore
import app.util2.JsonUtil
import com.bumptech.glide.Glide
import com.google.gson.reflect.TypeToken

object AppCache {

    fun getStore(context: Context): KeyValueStore = KeyValueStore.getInstance(context)

    fun clear(context: Context) {
        saveAccount(context, null)
        saveToken(context, null)
        saveCards(context, null)
        saveOrders(context, null)
        saveUserInfo(context, null)
    }

    private fun readString(context: Context, key: String): String? = getStore(context).get(key)

    /**
     * Returns null without calling JsonUtil when the key is absent; otherwise it parses the stored
     * text as clazz.
     */
    private fun <T> readObject(context: Context, key: String, clazz: Class<T>): T? {
        return readString(context, key)?.let { JsonUtil.fromJson(it, clazz) }
    }

    // A null or blank serialized value removes the key instead of storing it.
    fun put(context: Context, key: String, obj: Any?) {
        obj?.let { JsonUtil.toJson(it) }
            .takeUnless { it.isNullOrBlank() }
            ?.let { getStore(context).set(key, it) }
            ?: run { getStore(context).remove(key) }
    }

    /**
     * False both when no token is stored and when the stored value parses to an empty string.
     */
    fun hasToken(context: Context) = !getToken(context).isNullOrEmpty()

    /**
     * The token is written through put, so it is stored as JSON text and parsed back as a String
     * here.
     */
    fun getToken(context: Context) = readObject(context, "token", String::class.java)

    fun saveToken(context: Context, token: String?) = put(context, "token", token)

    fun getUserInfo(context: Context) = readObject(context, "userInfo", UserModel::class.java)

    fun saveUserInfo(context: Context, userInfo: UserModel?) = put(context, "userInfo", userInfo)

    fun getOrders(context: Context) = readObject(context, "orders", ECardDataResponse::class.java)

    fun saveOrders(context: Context, result: ECardDataResponse?) = put(context, "orders", result)

    fun saveCards(context: Context, data: ECardDataResponse?) = put(context, "cards", data)

    fun getAccount(context: Context) = readObject(context, "account", String::class.java)

    fun saveAccount(context: Context, account: String?) = put(context, "account", account)

    fun getLocales(context: Context) = readObject(context, "locales", LocalesResponse::class.java)

    fun saveLocales(context: Context, result: LocalesResponse?) = put(context, "locales", result)

    fun getBanner(context: Context) = readObject(context, "banner", BannerResponse::class.java)

    fun saveBanner(context: Context, result: BannerResponse?) = put(context, "banner", result)

    fun savePayments(context: Context, result: PaymentsResponse?) {
        // A null result removes the payments key and preloads nothing; otherwise each call asks
        // Glide to preload every entry's logoUrl.
        put(context, "payments", result)
        // Preload each payment logo image.
        result?.obj?.forEach {
            Glide.with(context).load(it.logoUrl).preload()
        }
    }

    fun getSearchHistory(context: Context): ArrayList<AreaModel>? {
        // The TypeToken subclass keeps AreaModel as the element type at runtime, so Gson builds
        // AreaModel items. The ArrayList cast relies on the list Gson returns.
        return readString(context, "key_search_history")?.let { str ->
            Gson().fromJson<List<AreaModel>>(str, SearchHistoryType().type) as ArrayList<AreaModel>?
        }
    }

    fun saveSearchHistory(context: Context, areas: ArrayList<AreaModel>?) {
        put(context, "key_search_history", areas)
    }

    internal class SearchHistoryType : TypeToken<List<AreaModel>>()

    /**
     * Because text is non-null, the key is removed only when its serialization is blank.
     */
    fun saveRecommendAreas(context: Context, text: RecommendAreasResponse) {
        put(context, "key_recommend_area", text)
    }

    fun getRecommendAreas(context: Context): RecommendAreasResponse? {
        return readObject(context, "key_recommend_area", RecommendAreasResponse::class.java)
    }
}
