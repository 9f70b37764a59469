/*
 * Declares the Retrofit endpoints that ApiClient turns into the service it builds for the current
 * base URL. Every path is relative to that base URL, and every call is a suspend function. Bodies
 * go out as JSON through the Gson converter that ApiClient installs, except for the form-encoded
 * beneficiary and transfer calls and the multipart KYC upload. ApiClient's interceptor adds the
 * Accept header and, when a token is stored, the Bearer Authorization header to every call. It
 * also reports 401 and 403 answers to calls made with that token.
 */
package com.business.goter.data

import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

/** The app's JSON API. A non-2xx answer throws retrofit2.HttpException. */
interface ApiService {
    /**
     * Wrapped in DataResponse, so data may be null even when the call succeeds.
     */
    @GET("branding") suspend fun branding(): DataResponse<Branding>
    @POST("login") suspend fun login(@Body body: LoginRequest): LoginResponse
    /**
     * The three login routes and register all answer with the same LoginResponse shape, which
     * carries token, otp_required and masked fields.
     */
    @POST("login/otp") suspend fun loginVerifyOtp(@Body body: LoginOtpVerifyRequest): LoginResponse
    @POST("login/pin") suspend fun loginPin(@Body body: LoginPinRequest): LoginResponse
    /**
     * ForgotSendResponse carries a token, and ForgotResetRequest and ForgotResendRequest each take
     * one.
     */
    @POST("password/forgot") suspend fun forgotSend(@Body body: ForgotSendRequest): ForgotSendResponse
    @POST("password/reset") suspend fun forgotReset(@Body body: ForgotResetRequest): BasicResponse
    @POST("password/resend") suspend fun forgotResend(@Body body: ForgotResendRequest): BasicResponse
    @POST("register") suspend fun register(@Body body: RegisterRequest): LoginResponse
    /**
     * Sends no body; the session travels only in the Authorization header that ApiClient's
     * interceptor adds.
     */
    @POST("logout") suspend fun logout(): BasicResponse

    @GET("me") suspend fun me(): MeResponse
    @GET("dashboard") suspend fun dashboard(): DataResponse<Dashboard>
    @GET("notifications") suspend fun notifications(): ListResponse<Notice>
    @GET("transactions") suspend fun history(): ListResponse<Txn>
    @GET("wallet/ledger") suspend fun ledger(): ListResponse<LedgerEntry>
    @GET("fund/banks") suspend fun depositBanks(): DataResponse<DepositBanksData>
    @GET("fund/requests") suspend fun myFundRequests(): ListResponse<FundReqItem>
    @POST("fund/requests") suspend fun fundRequest(@Body body: FundRequestBody): BasicResponse

    /**
     * With the default null, Retrofit leaves the type parameter out of the URL.
     */
    @GET("operators") suspend fun operators(@Query("type") type: String? = null): ListResponse<Operator>
    @GET("circles") suspend fun circles(): ListResponse<Circle>
    /**
     * The number goes into the path, and Retrofit URL-encodes path values by default.
     */
    @GET("number-info/{number}") suspend fun numberInfo(@Path("number") number: String): NumberInfo
    /**
     * A null circle is dropped from the query string.
     */
    @GET("plans") suspend fun plans(@Query("operator") operator: String, @Query("circle") circle: String?): PlansResponse
    @GET("offers") suspend fun offers(@Query("operator") operator: String, @Query("number") number: String): PlansResponse
    @GET("operators/{code}/status") suspend fun operatorStatus(@Path("code") code: String): OperatorStatus
    /**
     * The Double goes out through its toString, so an amount of 199 is sent as "199.0".
     */
    @GET("commission") suspend fun commission(@Query("operator") operator: String, @Query("amount") amount: Double): CommissionResponse
    /**
     * ApiClient.getDthInfo wraps this call and turns any exception into null.
     */
    @GET("dth/info") suspend fun dthInfo(@Query("operator") operatorId: Int?, @Query("number") number: String): DthInfoResponse
    @POST("recharge") suspend fun recharge(@Body body: RechargeRequest): RechargeResponse
    /**
     * Uses the same request and response types as recharge.
     */
    @POST("bbps/pay") suspend fun bbps(@Body body: RechargeRequest): RechargeResponse
    @POST("add-money") suspend fun addMoney(@Body body: AddMoneyRequest): AddMoneyResponse
    @POST("add-money/confirm") suspend fun addMoneyConfirm(@Body body: AddMoneyConfirmRequest): BasicResponse

    @GET("bbps/billers") suspend fun bbpsBillers(): BbpsBillersResponse
    @POST("bbps/fetch") suspend fun fetchBill(@Body body: FetchBillRequest): FetchBillResponse
    @GET("lpg/states") suspend fun lpgStates(): ListResponse<String>
    @GET("lpg/districts") suspend fun lpgDistricts(@Query("state") state: String): ListResponse<String>
    @GET("lpg/dealers") suspend fun lpgDealers(@Query("state") state: String, @Query("district") district: String): ListResponse<LpgDealer>

    @GET("dmt/beneficiaries") suspend fun beneficiaries(): ListResponse<Ben>
    /**
     * Sent as form fields, not as a JSON body.
     */
    @FormUrlEncoded @POST("dmt/beneficiaries")
    suspend fun addBen(@Field("name") name: String, @Field("account") account: String, @Field("ifsc") ifsc: String): DmtResponse
    @DELETE("dmt/beneficiaries/{id}") suspend fun deleteBen(@Path("id") id: Int): DmtResponse
    /**
     * The PIN also travels as a form field.
     */
    @FormUrlEncoded @POST("dmt/transfer")
    suspend fun transfer(@Field("beneficiary_id") id: Int, @Field("amount") amount: Double, @Field("pin") pin: String): DmtResponse

    @GET("commission/chart") suspend fun commissionChart(): CommissionChart
    @GET("daybook") suspend fun daybook(): DaybookResponse
    @GET("earnings") suspend fun earnings(): EarningsResponse
    @GET("complaints") suspend fun complaints(): ListResponse<Complaint>
    @POST("complaints") suspend fun addComplaint(@Body body: AddComplaintReq): BasicResponse
    @GET("kyc") suspend fun kyc(): DataResponse<KycData>
    @Multipart @POST("kyc")
    suspend fun uploadKyc(@Part("custom_name") name: RequestBody, @Part documents: List<MultipartBody.Part>): BasicResponse

    @GET("downline") suspend fun downline(): DownlineResponse
    /**
     * Transfer and reverse share FundMoveRequest, including its pin. Both answer with the member's
     * new balance.
     */
    @POST("downline/{id}/transfer") suspend fun downlineTransfer(@Path("id") id: Int, @Body body: FundMoveRequest): FundMoveResponse
    @POST("downline/{id}/reverse") suspend fun downlineReverse(@Path("id") id: Int, @Body body: FundMoveRequest): FundMoveResponse
    /**
     * Sends no body; the answer carries the member's new active flag.
     */
    @POST("downline/{id}/toggle") suspend fun downlineToggle(@Path("id") id: Int): ToggleResponse
}
