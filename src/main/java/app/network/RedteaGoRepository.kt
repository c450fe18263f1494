/*
 * Wraps a Retrofit-generated API interface so that each public method makes one backend call and
 * hands it back as an RxJava 2 Observable. The constructor builds the Retrofit client once,
 * choosing the host from the current server environment, and every later call goes through the
 * single api field. All methods but checkRegister pipe the raw observable through a fresh
 * ResponseErrorTransformer. Several read paths then add a cache transformer bound to the
 * application context. Nothing is sent until a caller subscribes, and each subscription sends its
 * own request.
 */
package app.network

import android.content.Context

import com.torleren.ferrari.net.service.model.request.AreaRequest
import com.torleren.ferrari.net.service.model.request.AsynOrderStatusRequest
import com.torleren.ferrari.net.service.model.request.BasicRequest
import com.torleren.ferrari.net.service.model.request.CheckRegisterRequest
import com.torleren.ferrari.net.service.model.request.CollectFeedbackRequest
import com.torleren.ferrari.net.service.model.request.CreatePaymentRequest
import com.torleren.ferrari.net.service.model.request.CreditPlanRequest
import com.torleren.ferrari.net.service.model.request.DataListRequest
import com.torleren.ferrari.net.service.model.request.DeviceTokenRequest
import com.torleren.ferrari.net.service.model.request.ExecutePaymentRequest
import com.torleren.ferrari.net.service.model.request.LoginOauthRequest
import com.torleren.ferrari.net.service.model.request.LoginRequest
import com.torleren.ferrari.net.service.model.request.PasswordEnterRequest
import com.torleren.ferrari.net.service.model.request.PasswordVerifyRequest
import com.torleren.ferrari.net.service.model.request.PaymentMethodRequest
import com.torleren.ferrari.net.service.model.request.PlansRequest
import com.torleren.ferrari.net.service.model.request.PushDeviceInfoRequest
import com.torleren.ferrari.net.service.model.request.RefundRequest
import com.torleren.ferrari.net.service.model.request.RegisterRequest
import com.torleren.ferrari.net.service.model.request.SubmitRedeemRequest
import com.torleren.ferrari.net.service.model.request.TransactionsRequest
import com.torleren.ferrari.net.service.model.request.UpdateAppVersionRequest
import com.torleren.ferrari.net.service.model.request.UpdatePwdRequest
import com.torleren.ferrari.net.service.model.request.UpdateUserInfoRequest
import com.torleren.ferrari.net.service.model.request.UserInfoRequest
import com.torleren.ferrari.net.service.model.request.VerificationCodeRequest
import com.torleren.ferrari.net.service.model.response.AsynOrderStatusResponse
import com.torleren.ferrari.net.service.model.response.BannerResponse
import com.torleren.ferrari.net.service.model.response.BasicResponse
import com.torleren.ferrari.net.service.model.response.CreatePaymentResponse
import com.torleren.ferrari.net.service.model.response.CreditPlanResponse
import com.torleren.ferrari.net.service.model.response.DataListResponse
import com.torleren.ferrari.net.service.model.response.DeviceTokenResponse
import com.torleren.ferrari.net.service.model.response.ExecutePaymentResponse
import com.torleren.ferrari.net.service.model.response.GetPromotionResponse
import com.torleren.ferrari.net.service.model.response.GetShareCodeResponse
import com.torleren.ferrari.net.service.model.response.LocalesResponse
import com.torleren.ferrari.net.service.model.response.LoginResponse
import com.torleren.ferrari.net.service.model.response.PaymentsResponse
import com.torleren.ferrari.net.service.model.response.PlansResponse
import com.torleren.ferrari.net.service.model.response.RecommendAreasResponse
import com.torleren.ferrari.net.service.model.response.SubmitRedeemResponse
import com.torleren.ferrari.net.service.model.response.TransactionsResponse
import com.torleren.ferrari.net.service.model.response.UpdateAppVersionResponse
import com.torleren.ferrari.net.service.model.response.UserInfoResponse

import app.network.api.RedteaGoApi
import app.config.ServerEnvironment

import app.cache.transform.BannerCacheTransformer
import app.cache.transform.LocalesCacheTransformer
import app.cache.transform.LoginCacheTransformer
import app.cache.transform.PaymentsCacheTransformer
import app.cache.transform.RecommendAreasCacheTransformer
import app.cache.transform.ResponseErrorTransformer
import app.cache.transform.UpdateUserInfoCacheTransformer
import app.cache.transform.UserInfoCacheTransformer

import app.dialogs.AppPreferences

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

import io.reactivex.Observable

/**
 * One instance holds one Retrofit client. The base URL is fixed during construction, so a change
 * of server environment only reaches instances built afterwards.
 */
class RedteaGoRepository(ctx: Context) {

    /**
     * Only the application context is kept. The HTTP client and every cache transformer therefore
     * receive a Context that outlives any Activity passed in as ctx.
     */
    private val appContext = ctx.applicationContext
    /**
     * Assigned exactly once, in init; every public method reads it and none reassigns it.
     */
    private var api: RedteaGoApi

    init {
        // Created but never used.
        com.google.gson.Gson()
        // RxJava2CallAdapterFactory.create() produces synchronous calls, so a request runs on
        // whatever thread subscribes, and callers need subscribeOn to keep it off the main thread.
        // Gson converts the request and response models to and from JSON. Any client-level
        // settings come from AppEnvironment rather than from this builder.
        api = Retrofit.Builder()
                .client(AppEnvironment.getHttpClient(appContext))
                .baseUrl(baseUrl())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(RedteaGoApi::class.java)
    }

    /**
     * Maps the environment code to a host. Each URL ends with a slash, which Retrofit requires of
     * a base URL. Any code other than DEV, QA or STAGING, including an unrecognised one, falls
     * through to the production host.
     */
    private fun baseUrl(): String = when (AppEnvironment.getEnvironment()) {
        ServerEnvironment.DEV.code -> "https://dev.esim-store.example/"
        ServerEnvironment.QA.code -> "https://test.esim-store.example/"
        ServerEnvironment.STAGING.code -> "https://staging.esim-store.example/"
        else -> "https://api.esim-store.example/"
    }

    /**
     * Takes the same ExecutePaymentRequest as executePayment and executeTopUp but calls a
     * different API method. The method to use depends on the payment flow, not on the request
     * class.
     */
    fun payOrderConfirm(request: ExecutePaymentRequest): Observable<ExecutePaymentResponse> {
        return api.payOrderConfirm(request).compose(ResponseErrorTransformer())
    }

    fun getPaymentMethods(request: PaymentMethodRequest): Observable<PaymentsResponse> {
        // The cache transformer is composed after the error transformer, so it only sees what the
        // error transformer lets through. Swapping the two compose calls would hand it the
        // unfiltered stream.
        return api.paymentMethods(request).compose(ResponseErrorTransformer()).compose(PaymentsCacheTransformer(appContext))
    }

    fun getPlans(request: PlansRequest): Observable<PlansResponse> {
        return api.plans(request).compose(ResponseErrorTransformer())
    }

    /**
     * Delegates to the API's refundAsync method; the emitted BasicResponse is whatever that
     * endpoint returns.
     */
    fun refund(request: RefundRequest): Observable<BasicResponse> {
        return api.refundAsync(request).compose(ResponseErrorTransformer())
    }

    fun register(request: RegisterRequest): Observable<BasicResponse> {
        return api.register(request).compose(ResponseErrorTransformer())
    }

    fun submitRedeem(request: SubmitRedeemRequest): Observable<SubmitRedeemResponse> {
        return api.submitRedeem(request).compose(ResponseErrorTransformer())
    }

    fun updateAppVersion(request: UpdateAppVersionRequest): Observable<UpdateAppVersionResponse> {
        return api.updateAppVersion(request).compose(ResponseErrorTransformer())
    }

    fun updatePassword(request: UpdatePwdRequest): Observable<BasicResponse> {
        return api.updatePassword(request).compose(ResponseErrorTransformer())
    }

    fun updateUserInfo(request: UpdateUserInfoRequest): Observable<BasicResponse> {
        // The submitted request is passed into the cache transformer, so it has the sent values
        // alongside the response. The transformer is built when updateUserInfo is called, not at
        // subscription.
        return api.updateUserInfo(request).compose(ResponseErrorTransformer())
                .compose(UpdateUserInfoCacheTransformer(appContext, request))
    }

    /**
     * A new UserInfoCacheTransformer is built on each call, so no transformer object is shared
     * between two requests.
     */
    fun getUserInfo(request: UserInfoRequest): Observable<UserInfoResponse> {
        return api.userInfo(request).compose(ResponseErrorTransformer())
                .compose(UserInfoCacheTransformer(appContext))
    }

    fun verifyCode(request: VerificationCodeRequest): Observable<BasicResponse> {
        return api.verificationCode(request).compose(ResponseErrorTransformer())
    }

    /**
     * The credit-plan, data-plan and general order status queries share one request type and one
     * response type but hit three separate API methods.
     */
    fun getAsynCreditPlanStatus(request: AsynOrderStatusRequest): Observable<AsynOrderStatusResponse> {
        return api.asynCreditPlanStatus(request).compose(ResponseErrorTransformer())
    }

    fun getAsynDataPlanStatus(request: AsynOrderStatusRequest): Observable<AsynOrderStatusResponse> {
        return api.asynDataPlanStatus(request).compose(ResponseErrorTransformer())
    }

    fun getAsynOrderStatus(request: AsynOrderStatusRequest): Observable<AsynOrderStatusResponse> {
        return api.asynOrderStatus(request).compose(ResponseErrorTransformer())
    }

    /**
     * Supplies a default BasicRequest itself, so callers pass nothing. The response passes through
     * error handling first, then the banner cache transformer.
     */
    fun getBanners(): Observable<BannerResponse> {
        return api.banner(BasicRequest()).compose(ResponseErrorTransformer())
                .compose(BannerCacheTransformer(appContext))
    }

    fun checkRegister(request: CheckRegisterRequest): Observable<BasicResponse> {
        // Unlike the other methods, this returns the API observable without
        // ResponseErrorTransformer, so callers receive exactly what the converter produced.
        return api.checkRegister(request)
    }

    fun collectFeedback(request: CollectFeedbackRequest): Observable<BasicResponse> {
        return api.collectFeedback(request).compose(ResponseErrorTransformer())
    }

    /**
     * createDataPlanOrder, createTopUpOrder and createTopUpPayment all take CreatePaymentRequest
     * and return CreatePaymentResponse. They differ only in the API method they call.
     */
    fun createDataPlanOrder(request: CreatePaymentRequest): Observable<CreatePaymentResponse> {
        return api.createDataPlanOrder(request).compose(ResponseErrorTransformer())
    }

    fun createTopUpOrder(request: CreatePaymentRequest): Observable<CreatePaymentResponse> {
        return api.createTopUpOrder(request).compose(ResponseErrorTransformer())
    }

    fun createTopUpPayment(request: CreatePaymentRequest): Observable<CreatePaymentResponse> {
        return api.createTopUpPayment(request).compose(ResponseErrorTransformer())
    }

    fun pushDeviceInfo(request: PushDeviceInfoRequest): Observable<BasicResponse> {
        return api.deviceInfo(request).compose(ResponseErrorTransformer())
    }

    fun updateDeviceToken(request: DeviceTokenRequest): Observable<DeviceTokenResponse> {
        return api.updateDeviceToken(request).compose(ResponseErrorTransformer())
    }

    /**
     * Same request and response types as executeTopUp below; only the API method differs.
     */
    fun executePayment(request: ExecutePaymentRequest): Observable<ExecutePaymentResponse> {
        return api.executePayment(request).compose(ResponseErrorTransformer())
    }

    fun executeTopUp(request: ExecutePaymentRequest): Observable<ExecutePaymentResponse> {
        return api.executeTopUp(request).compose(ResponseErrorTransformer())
    }

    fun getCreditPlan(request: CreditPlanRequest): Observable<CreditPlanResponse> {
        return api.getCreditPlan(request).compose(ResponseErrorTransformer())
    }

    fun getDataOrders(request: DataListRequest): Observable<DataListResponse> {
        return api.getDataOrders(request).compose(ResponseErrorTransformer())
    }

    /**
     * The keyword is sent alongside a default BasicRequest; how it is encoded into the call is set
     * by the API interface.
     */
    fun getPromotion(keyWord: String): Observable<GetPromotionResponse> {
        return api.getPromotion(BasicRequest(), keyWord).compose(ResponseErrorTransformer())
    }

    fun getRecommendAreas(request: AreaRequest): Observable<RecommendAreasResponse> {
        return api.getRecommendAreas(request).compose(ResponseErrorTransformer())
                .compose(RecommendAreasCacheTransformer(appContext))
    }

    fun getShareCode(): Observable<GetShareCodeResponse> {
        return api.getShareCode(BasicRequest()).compose(ResponseErrorTransformer())
    }

    /**
     * page and size are nullable and passed on untouched; no default paging is applied here.
     */
    fun getTransactions(request: TransactionsRequest, page: Int?, size: Int?): Observable<TransactionsResponse> {
        return api.getTransactions(request, page, size).compose(ResponseErrorTransformer())
    }

    /**
     * Behaves like the overload below, called with a default AreaRequest().
     */
    fun getLocales(): Observable<LocalesResponse> {
        return api.locales(AreaRequest()).compose(ResponseErrorTransformer())
                .compose(LocalesCacheTransformer(appContext))
    }

    fun getLocales(areaRequest: AreaRequest): Observable<LocalesResponse> {
        return api.locales(areaRequest).compose(ResponseErrorTransformer())
                .compose(LocalesCacheTransformer(appContext))
    }

    /**
     * The stored email-login value is read from AppPreferences when login() is invoked, not when
     * the observable is subscribed. A change made between the call and the subscription is
     * therefore not seen by the cache transformer.
     */
    fun login(request: LoginRequest): Observable<LoginResponse> {
        return api.login(request).compose(ResponseErrorTransformer())
                .compose(LoginCacheTransformer(appContext, AppPreferences.getEmailLogin(appContext)))
    }

    /**
     * OAuth logins skip LoginCacheTransformer, so only the password login path goes through it.
     */
    fun loginWithOauth(request: LoginOauthRequest): Observable<LoginResponse> {
        return api.loginWithOauth(request).compose(ResponseErrorTransformer())
    }

    fun enterPassword(request: PasswordEnterRequest): Observable<BasicResponse> {
        return api.passwordEnter(request).compose(ResponseErrorTransformer())
    }

    fun verifyPassword(request: PasswordVerifyRequest): Observable<BasicResponse> {
        return api.passwordVerify(request).compose(ResponseErrorTransformer())
    }

    companion object
}
