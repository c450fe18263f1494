/*
 * Declares the server's endpoints as Retrofit methods, each taking its request object as the body.
 * Each method returns a cold RxJava 2 Observable: nothing is sent until it is subscribed, and
 * every new subscription sends the request again, so a retry or a second subscriber means a second
 * request. Several endpoints share a request or response type, so changing one of those types
 * changes what all of them send or read.
 */
package app.network.api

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
import io.reactivex.Observable
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * The RedteaGo endpoints, relative to the environment's base URL. Every call is a POST with a JSON
 * body; bodies and replies are encrypted by the interceptors AppEnvironment registers.
 */
interface RedteaGoApi {

    /**
     * Takes the same ExecutePaymentRequest as executePayment and executeTopUp and answers with the
     * same ExecutePaymentResponse; only the path tells the server which one is meant, so a field
     * added to that request goes out on all three.
     */
    @POST("payOrderConfirm")
    fun payOrderConfirm(@Body request: ExecutePaymentRequest): Observable<ExecutePaymentResponse>

    /**
     * The path has no leading slash, so Retrofit resolves it under the base URL's path; a leading
     * slash would resolve it from the host root instead.
     */
    @POST("plans")
    fun plans(@Body request: PlansRequest): Observable<PlansResponse>

    /**
     * Typed only as BasicResponse, like register, updatePassword, updateUserInfo,
     * verificationCode, checkRegister, collectFeedback, deviceInfo, passwordEnter and
     * passwordVerify.
     */
    @POST("refundAsync")
    fun refundAsync(@Body request: RefundRequest): Observable<BasicResponse>

    @POST("register")
    fun register(@Body request: RegisterRequest): Observable<BasicResponse>

    @POST("submitRedeem")
    fun submitRedeem(@Body request: SubmitRedeemRequest): Observable<SubmitRedeemResponse>

    @POST("updateAppVersion")
    fun updateAppVersion(@Body request: UpdateAppVersionRequest): Observable<UpdateAppVersionResponse>

    @POST("updatePassword")
    fun updatePassword(@Body request: UpdatePwdRequest): Observable<BasicResponse>

    @POST("updateUserInfo")
    fun updateUserInfo(@Body request: UpdateUserInfoRequest): Observable<BasicResponse>

    @POST("userInfo")
    fun userInfo(@Body request: UserInfoRequest): Observable<UserInfoResponse>

    @POST("verificationCode")
    fun verificationCode(@Body request: VerificationCodeRequest): Observable<BasicResponse>

    /**
     * The three status calls share AsynOrderStatusRequest and AsynOrderStatusResponse; the path
     * alone tells them apart, so one request object fits any of them.
     */
    @POST("asynCreditPlanStatus")
    fun asynCreditPlanStatus(@Body request: AsynOrderStatusRequest): Observable<AsynOrderStatusResponse>

    @POST("asynDataPlanStatus")
    fun asynDataPlanStatus(@Body request: AsynOrderStatusRequest): Observable<AsynOrderStatusResponse>

    @POST("asynOrderStatus")
    fun asynOrderStatus(@Body request: AsynOrderStatusRequest): Observable<AsynOrderStatusResponse>

    /**
     * BasicRequest is also the body of getPromotion and getShareCode.
     */
    @POST("banner")
    fun banner(@Body request: BasicRequest): Observable<BannerResponse>

    @POST("checkRegister")
    fun checkRegister(@Body request: CheckRegisterRequest): Observable<BasicResponse>

    @POST("collectFeedback")
    fun collectFeedback(@Body request: CollectFeedbackRequest): Observable<BasicResponse>

    /**
     * CreatePaymentRequest is shared with createTopUpOrder and createTopUpPayment, and all three
     * answer with CreatePaymentResponse.
     */
    @POST("createDataPlanOrder")
    fun createDataPlanOrder(@Body request: CreatePaymentRequest): Observable<CreatePaymentResponse>

    @POST("createTopUpOrder")
    fun createTopUpOrder(@Body request: CreatePaymentRequest): Observable<CreatePaymentResponse>

    @POST("createTopUpPayment")
    fun createTopUpPayment(@Body request: CreatePaymentRequest): Observable<CreatePaymentResponse>

    @POST("deviceInfo")
    fun deviceInfo(@Body request: PushDeviceInfoRequest): Observable<BasicResponse>

    /**
     * Unlike deviceInfo, which sends a PushDeviceInfoRequest and gets a BasicResponse, this call
     * has its own request and response types.
     */
    @POST("updateDeviceToken")
    fun updateDeviceToken(@Body request: DeviceTokenRequest): Observable<DeviceTokenResponse>

    @POST("executePayment")
    fun executePayment(@Body request: ExecutePaymentRequest): Observable<ExecutePaymentResponse>

    @POST("executeTopUp")
    fun executeTopUp(@Body request: ExecutePaymentRequest): Observable<ExecutePaymentResponse>

    @POST("getCreditPlan")
    fun getCreditPlan(@Body request: CreditPlanRequest): Observable<CreditPlanResponse>

    @POST("getDataOrders")
    fun getDataOrders(@Body request: DataListRequest): Observable<DataListResponse>

    /**
     * keyWord goes into the URL query string, encoded by Retrofit, while the request stays the
     * body; as a non-null String it is present in every call's URL.
     */
    @POST("getPromotion")
    fun getPromotion(@Body request: BasicRequest, @Query("keyWord") keyWord: String): Observable<GetPromotionResponse>

    @POST("getRecommendAreas")
    fun getRecommendAreas(@Body request: AreaRequest): Observable<RecommendAreasResponse>

    @POST("getShareCode")
    fun getShareCode(@Body request: BasicRequest): Observable<GetShareCodeResponse>

    /**
     * page and size go into the query string; Retrofit leaves out a query parameter whose value is
     * null, so passing null for either drops it from the URL.
     */
    @POST("getTransactions")
    fun getTransactions(@Body request: TransactionsRequest, @Query("page") page: Int?, @Query("size") size: Int?): Observable<TransactionsResponse>

    /**
     * Shares AreaRequest with getRecommendAreas.
     */
    @POST("locales")
    fun locales(@Body request: AreaRequest): Observable<LocalesResponse>

    /**
     * Answers with LoginResponse, as login does, so code that handles a login reply can take
     * either.
     */
    @POST("loginWithOauth")
    fun loginWithOauth(@Body request: LoginOauthRequest): Observable<LoginResponse>

    @POST("passwordEnter")
    fun passwordEnter(@Body request: PasswordEnterRequest): Observable<BasicResponse>

    @POST("passwordVerify")
    fun passwordVerify(@Body request: PasswordVerifyRequest): Observable<BasicResponse>

    @POST("paymentMethods")
    fun paymentMethods(@Body request: PaymentMethodRequest): Observable<PaymentsResponse>

    @POST("login")
    fun login(@Body request: LoginRequest): Observable<LoginResponse>
}
