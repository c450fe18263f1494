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

import app.cache.transform.BannerTransformer
import app.cache.transform.LocalesTransformer
import app.cache.transform.LoginCacheTransformer
import app.cache.transform.PaymentsTransformer
import app.cache.transform.RecommendAreaTransformer
import app.cache.transform.ResponseErrorTransformer
import app.cache.transform.UpdateUserInfoCacheTransformer
import app.cache.transform.UserInfoTransformer

import app.dialogs.AppPreferences

import qi.Retrofit

import wc.e_2

/**
 * Wraps RedteaGoApi so that every call except checkRegister goes through ResponseErrorTransformer
 * first; some calls then add a transformer that writes the result to local storage.
 */
class RedteaGoRepository(ctx: Context) {

    /**
     * The application context is kept rather than ctx, so an Activity passed in is not retained by
     * this repository or by the transformers built from it.
     */
    private val appContext = ctx.applicationContext
    /**
     * Assigned only in init; nothing here reassigns it.
     */
    private var api: RedteaGoApi

    init {
        // Created but never used.
        com.google.gson.e_2()
        // The client and base URL are fixed when the repository is built, so a later change to
        // AppEnvironment only takes effect in a new instance.
        api = Retrofit.Builder()
                .g(AppEnvironment.getHttpClient(appContext))
                .c(baseUrl())
                .a(ri.h_2.d())
                .b(si.a_2.f())
                .e()
                .b(RedteaGoApi::class.java)
    }

    /**
     * Environments 0, 1 and 2 pick their own hosts; any other value, including negatives, falls
     * through to the api host.
     */
    private fun baseUrl(): String = when (AppEnvironment.getEnvironment()) {
        0 -> "https://dev.esim-store.example/"
        1 -> "https://test.esim-store.example/"
        2 -> "https://staging.esim-store.example/"
        else -> "https://api.esim-store.example/"
    }

    /**
     * Takes the same request type as executePayment and executeTopUp but calls a separate
     * endpoint, so the three are not interchangeable.
     */
    fun payOrderConfirm(request: ExecutePaymentRequest): e_2<ExecutePaymentResponse> {
        return api.payOrderConfirm(request).h(ResponseErrorTransformer())
    }

    fun getPaymentMethods(request: PaymentMethodRequest): e_2<PaymentsResponse> {
        // ResponseErrorTransformer is applied before PaymentsTransformer, so the cache step only
        // sees what the error step passes on; the same order holds in every chained call below.
        return api.paymentMethods(request).h(ResponseErrorTransformer()).h(PaymentsTransformer(appContext))
    }

    fun getPlans(request: PlansRequest): e_2<PlansResponse> {
        return api.plans(request).h(ResponseErrorTransformer())
    }

    fun refund(request: RefundRequest): e_2<BasicResponse> {
        return api.refundAsync(request).h(ResponseErrorTransformer())
    }

    fun register(request: RegisterRequest): e_2<BasicResponse> {
        return api.register(request).h(ResponseErrorTransformer())
    }

    fun submitRedeem(request: SubmitRedeemRequest): e_2<SubmitRedeemResponse> {
        return api.submitRedeem(request).h(ResponseErrorTransformer())
    }

    fun updateAppVersion(request: UpdateAppVersionRequest): e_2<UpdateAppVersionResponse> {
        return api.updateAppVersion(request).h(ResponseErrorTransformer())
    }

    fun updatePassword(request: UpdatePwdRequest): e_2<BasicResponse> {
        return api.updatePassword(request).h(ResponseErrorTransformer())
    }

    /**
     * The request goes to the cache transformer as well, so the values written locally are the
     * ones submitted, not values read back from the server.
     */
    fun updateUserInfo(request: UpdateUserInfoRequest): e_2<BasicResponse> {
        return api.updateUserInfo(request).h(ResponseErrorTransformer())
                .h(UpdateUserInfoCacheTransformer(appContext, request))
    }

    fun getUserInfo(request: UserInfoRequest): e_2<UserInfoResponse> {
        return api.userInfo(request).h(ResponseErrorTransformer())
                .h(UserInfoTransformer(appContext))
    }

    fun verifyCode(request: VerificationCodeRequest): e_2<BasicResponse> {
        return api.verificationCode(request).h(ResponseErrorTransformer())
    }

    fun getAsynCreditPlanStatus(request: AsynOrderStatusRequest): e_2<AsynOrderStatusResponse> {
        return api.asynCreditPlanStatus(request).h(ResponseErrorTransformer())
    }

    fun getAsynDataPlanStatus(request: AsynOrderStatusRequest): e_2<AsynOrderStatusResponse> {
        return api.asynDataPlanStatus(request).h(ResponseErrorTransformer())
    }

    fun getAsynOrderStatus(request: AsynOrderStatusRequest): e_2<AsynOrderStatusResponse> {
        return api.asynOrderStatus(request).h(ResponseErrorTransformer())
    }

    fun getBanners(): e_2<BannerResponse> {
        return api.banner(BasicRequest()).h(ResponseErrorTransformer())
                .h(BannerTransformer(appContext))
    }

    fun checkRegister(request: CheckRegisterRequest): e_2<BasicResponse> {
        return api.checkRegister(request)
    }

    fun collectFeedback(request: CollectFeedbackRequest): e_2<BasicResponse> {
        return api.collectFeedback(request).h(ResponseErrorTransformer())
    }

    fun createDataPlanOrder(request: CreatePaymentRequest): e_2<CreatePaymentResponse> {
        return api.createDataPlanOrder(request).h(ResponseErrorTransformer())
    }

    fun createTopUpOrder(request: CreatePaymentRequest): e_2<CreatePaymentResponse> {
        return api.createTopUpOrder(request).h(ResponseErrorTransformer())
    }

    fun createTopUpPayment(request: CreatePaymentRequest): e_2<CreatePaymentResponse> {
        return api.createTopUpPayment(request).h(ResponseErrorTransformer())
    }

    fun pushDeviceInfo(request: PushDeviceInfoRequest): e_2<BasicResponse> {
        return api.deviceInfo(request).h(ResponseErrorTransformer())
    }

    fun updateDeviceToken(request: DeviceTokenRequest): e_2<DeviceTokenResponse> {
        return api.updateDeviceToken(request).h(ResponseErrorTransformer())
    }

    fun executePayment(request: ExecutePaymentRequest): e_2<ExecutePaymentResponse> {
        return api.executePayment(request).h(ResponseErrorTransformer())
    }

    fun executeTopUp(request: ExecutePaymentRequest): e_2<ExecutePaymentResponse> {
        return api.executeTopUp(request).h(ResponseErrorTransformer())
    }

    fun getCreditPlan(request: CreditPlanRequest): e_2<CreditPlanResponse> {
        return api.getCreditPlan(request).h(ResponseErrorTransformer())
    }

    fun getDataOrders(request: DataListRequest): e_2<DataListResponse> {
        return api.getDataOrders(request).h(ResponseErrorTransformer())
    }

    /**
     * keyWord is sent separately from the default BasicRequest.
     */
    fun getPromotion(keyWord: String): e_2<GetPromotionResponse> {
        return api.getPromotion(BasicRequest(), keyWord).h(ResponseErrorTransformer())
    }

    fun getRecommendAreas(request: AreaRequest): e_2<RecommendAreasResponse> {
        return api.getRecommendAreas(request).h(ResponseErrorTransformer())
                .h(RecommendAreaTransformer(appContext))
    }

    fun getShareCode(): e_2<GetShareCodeResponse> {
        return api.getShareCode(BasicRequest()).h(ResponseErrorTransformer())
    }

    /**
     * page and size may be null and are passed to the api unchanged.
     */
    fun getTransactions(request: TransactionsRequest, page: Int?, size: Int?): e_2<TransactionsResponse> {
        return api.getTransactions(request, page, size).h(ResponseErrorTransformer())
    }

    /**
     * Uses a default AreaRequest; call the overload to scope the locales to a given area.
     */
    fun getLocales(): e_2<LocalesResponse> {
        return api.locales(AreaRequest()).h(ResponseErrorTransformer())
                .h(LocalesTransformer(appContext))
    }

    fun getLocales(areaRequest: AreaRequest): e_2<LocalesResponse> {
        return api.locales(areaRequest).h(ResponseErrorTransformer())
                .h(LocalesTransformer(appContext))
    }

    fun login(request: LoginRequest): e_2<LoginResponse> {
        // The email is read from AppPreferences when the call is built, not when the response
        // arrives, and is taken from preferences rather than from the request.
        return api.login(request).h(ResponseErrorTransformer())
                .h(LoginCacheTransformer(appContext, AppPreferences.getLoginEmail(appContext)))
    }

    /**
     * Unlike login, no LoginCacheTransformer is applied to this result.
     */
    fun loginWithOauth(request: LoginOauthRequest): e_2<LoginResponse> {
        return api.loginWithOauth(request).h(ResponseErrorTransformer())
    }

    fun enterPassword(request: PasswordEnterRequest): e_2<BasicResponse> {
        return api.passwordEnter(request).h(ResponseErrorTransformer())
    }

    fun verifyPassword(request: PasswordVerifyRequest): e_2<BasicResponse> {
        return api.passwordVerify(request).h(ResponseErrorTransformer())
    }

    companion object
}
