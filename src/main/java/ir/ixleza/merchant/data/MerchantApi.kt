/*
 * Declares the merchant app's HTTP endpoints as Retrofit suspend functions, grouped by feature.
 * Every call returns its payload inside the shared ApiResponse wrapper, so callers unwrap one
 * envelope type everywhere. Paths have no leading slash, so Retrofit resolves them relative to the
 * configured base URL. Retrofit builds the implementation at runtime, and because each method
 * suspends, calls must run inside a coroutine.
 */
package ir.ixleza.merchant.data

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

// Retrofit declaration of the merchant JSON API (base path /api/v1/…).
interface MerchantApi {
    // Auth
    @POST("api/v1/auth/check") suspend fun authCheck(@Body b: PhoneBody): ApiResponse<AuthCheckData>
    /**
     * Takes the same PhoneBody as authCheck but returns OtpSendData.
     */
    @POST("api/v1/auth/otp/send") suspend fun otpSend(@Body b: PhoneBody): ApiResponse<OtpSendData>
    @POST("api/v1/auth/otp/verify") suspend fun otpVerify(@Body b: OtpVerifyBody): ApiResponse<OtpVerifyData>
    /**
     * Both pinVerify and pinSet return LoginData, so callers handle either outcome the same way.
     */
    @POST("api/v1/auth/pin/verify") suspend fun pinVerify(@Body b: PinVerifyBody): ApiResponse<LoginData>
    @POST("api/v1/auth/pin/set") suspend fun pinSet(@Body b: PinSetBody): ApiResponse<LoginData>
    /**
     * The response is MeData, which holds the wallet block declared in MeWallet with lenient
     * defaults.
     */
    @GET("api/v1/auth/me") suspend fun me(): ApiResponse<MeData>
    @POST("api/v1/auth/logout") suspend fun logout(@Body b: LogoutBody): ApiResponse<MessageData>

    // Payment
    @POST("api/v1/payment/scan") suspend fun paymentScan(@Body b: ScanBody): ApiResponse<PaymentScanData>
    /**
     * The caller supplies the Idempotency-Key, and Retrofit sends that string unchanged as the
     * request header.
     */
    @POST("api/v1/merchant/pay")
    suspend fun merchantPay(@Header("Idempotency-Key") idem: String, @Body b: MerchantPayBody): ApiResponse<PaymentConfirmData>

    // Merchant
    @GET("api/v1/merchant/dashboard") suspend fun dashboard(): ApiResponse<DashboardData>
    /**
     * Retrofit URL-encodes the path value, so a reference containing reserved characters still
     * fills one path segment.
     */
    @GET("api/v1/transactions/{idOrRef}") suspend fun transaction(@Path("idOrRef") idOrRef: String): ApiResponse<TxnDetailData>
    /**
     * A null type is left out of the query string, so the default call lists every type on page 1
     * with 20 items.
     */
    @GET("api/v1/transactions") suspend fun transactions(
        @Query("page") page: Int = 1, @Query("limit") limit: Int = 20, @Query("type") type: String? = null,
    ): ApiResponse<TxnListData>
    /**
     * The origin is always sent, because the parameter is a non-null String with no default.
     */
    @GET("api/v1/merchant/qr-code") suspend fun qrCode(@Query("origin") origin: String): ApiResponse<QrData>
    @GET("api/v1/merchant/settlement-schedule") suspend fun settlementSchedule(): ApiResponse<SettlementScheduleData>
    /**
     * Kotlin default arguments are filled in before the Retrofit proxy runs, so calling
     * settlements() sends limit=10.
     */
    @GET("api/v1/merchant/settlements") suspend fun settlements(@Query("limit") limit: Int = 10): ApiResponse<SettlementsData>

    // Misc
    @GET("api/v1/notifications") suspend fun notifications(): ApiResponse<NotificationsData>
    @GET("api/v1/wallet") suspend fun wallet(): ApiResponse<WalletInfo>

    // Merchant onboarding
    @GET("api/v1/categories") suspend fun categories(): ApiResponse<CategoriesData>
    @POST("api/v1/merchant/register") suspend fun merchantRegister(@Body b: MerchantRegisterBody): ApiResponse<MerchantRegisterData>
    @GET("api/v1/merchant/application-status") suspend fun applicationStatus(): ApiResponse<ApplicationStatusData>
    /**
     * Resubmitting documents returns the same MerchantRegisterData as the first registration.
     */
    @POST("api/v1/merchant/documents/resubmit") suspend fun merchantResubmitDocs(@Body b: ResubmitDocsBody): ApiResponse<MerchantRegisterData>

    // Profile completion
    @POST("api/v1/auth/identity/verify") suspend fun identityVerify(@Body b: IdentityVerifyBody): ApiResponse<IdentityVerifyData>
    /**
     * This is separate from identityVerify, with its own body and response types.
     */
    @POST("api/v1/auth/national-id/verify") suspend fun nationalIdVerify(@Body b: NcVerifyBody): ApiResponse<NcVerifyData>

    // Tickets
    @POST("api/v1/tickets") suspend fun ticketCreate(@Body b: CreateTicketBody): ApiResponse<TicketData>

    // Gamification
    @GET("api/v1/merchant/rewards") suspend fun merchantAchievements(): ApiResponse<AchievementsData>
    /**
     * Claiming a reward is a POST with a ClaimBody and returns ClaimData.
     */
    @POST("api/v1/merchant/rewards/claim") suspend fun merchantClaimAchievement(@Body b: ClaimBody): ApiResponse<ClaimData>

    // Push token registry
    @POST("api/v1/user/devices") suspend fun deviceRegister(@Body b: DeviceRegBody): ApiResponse<MessageData>
    /**
     * The DELETE sends the push token as a query parameter rather than in a body.
     */
    @DELETE("api/v1/user/devices") suspend fun deviceDelete(@Query("token") token: String): ApiResponse<MessageData>

    // Notification history, single read and read-all
    @GET("api/v1/notifications/history")
    suspend fun notificationsHistory(
        @Query("limit") limit: Int = 20, @Query("offset") offset: Int = 0,
    ): ApiResponse<NotificationsHistoryData>
    /**
     * The id fills the {id} segment, so the same base path serves both single reads and read-all.
     */
    @POST("api/v1/notifications/{id}") suspend fun notificationRead(@Path("id") id: String): ApiResponse<MessageData>
    @POST("api/v1/notifications/read-all") suspend fun notificationsReadAll(): ApiResponse<MessageData>

    // Ads, financial statement and settlement request
    @GET("api/v1/ads") suspend fun ads(@Query("placement") placement: String = "merchant_receive"): ApiResponse<AdsData>
    /**
     * Callers must pass both from and to as strings, and full defaults to true.
     */
    @GET("api/v1/merchant/financial-statement")
    suspend fun financialStatement(
        @Query("from") from: String, @Query("to") to: String, @Query("full") full: Boolean = true,
    ): ApiResponse<StatementData>
    @POST("api/v1/merchant/settlement/request") suspend fun settlementRequest(@Body b: SettlementRequestBody): ApiResponse<SettlementRequestData>

    // Vouchers
    @POST("api/v1/vouchers/redeem")
    suspend fun redeemVoucher(@Header("Idempotency-Key") idem: String, @Body b: RedeemBody): ApiResponse<RedeemData>
    /**
     * A null status leaves out the filter, so vouchers() asks for vouchers of any status.
     */
    @GET("api/v1/vouchers") suspend fun vouchers(@Query("status") status: String? = null): ApiResponse<VouchersData>

    // Payment location, feeds the merchant map
    @POST("api/v1/merchant/payment-geo") suspend fun paymentGeo(@Body b: PaymentGeoBody): ApiResponse<MessageData>

    // Terms, SHEBA ownership and receipt verification
    @GET("api/v1/merchant/terms") suspend fun merchantTerms(): ApiResponse<MerchantTermsData>
    @POST("api/v1/merchant/sheba/verify-ownership") suspend fun shebaVerifyOwnership(@Body b: ShebaBody): ApiResponse<ShebaVerifyData>
    /**
     * The request goes out as the JSON body of a POST and the result comes back as
     * VerifyReceiptData.
     */
    @POST("api/v1/merchant/verify-receipt") suspend fun verifyReceipt(@Body b: VerifyReceiptBody): ApiResponse<VerifyReceiptData>
}
