/*
 * Fetches the user's eSIM list in one language as an RxJava 2 Observable from a separate store
 * host, sending the saved web token as the Authorization header; the Retrofit api is built once
 * per instance.
 */
package app.network

import android.content.Context
import app.annotation.MethodTag
import app.config.ServerEnvironment
import app.dialogs.AppPreferences
import com.torleren.ferrari.net.service.model.request.JetfiOrderRequest
import com.torleren.ferrari.net.service.model.response.BaseResponse
import com.torleren.ferrari.net.service.model.response.ECardDataResponse
import io.reactivex.Observable
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

/**
 * The "my eSIMs" list. It is served in the web account's envelope (BaseResponse) and authorised by
 * the web login token, so it is sent unencrypted.
 */
class ECardRepository(context: Context) {

    /**
     * Keeps the application context, so an instance never holds the screen that created it.
     */
    private val appContext = context.applicationContext

    interface ECardApi {
        /**
         * The false tag marks this call for the interceptors, which read it from the Retrofit
         * Invocation.
         */
        @MethodTag(false)
        @POST("ecard/orders")
        fun orders(@Header("Authorization") token: String, @Body request: JetfiOrderRequest): Observable<BaseResponse<ECardDataResponse>>
    }

    /**
     * The host is chosen at construction, so an environment switch reaches only repositories built
     * after it.
     */
    private val api: ECardApi = Retrofit.Builder()
        .client(AppEnvironment.getHttpClient(appContext))
        .baseUrl(if (AppEnvironment.getEnvironment() == ServerEnvironment.QA.code) "https://test.esim-store.example/" else "https://api.esim-store.example/")
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(ECardApi::class.java)

    fun getECardData(language: String): Observable<BaseResponse<ECardDataResponse>> {
        // The token is read on every call, so a newer login is used without rebuilding the
        // repository.
        return api.orders(AppPreferences.getH5Token(appContext), JetfiOrderRequest(language))
    }
}
