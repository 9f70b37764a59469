/*
 * Gives the JSON shapes that ApiService sends and receives, as plain data classes that Gson fills
 * or writes by field name. Gson fills objects by reflection and does not run Kotlin's null checks.
 * A key missing from an answer can therefore leave a field typed non-null holding null, and a
 * missing primitive keeps 0 or false. When Gson writes request bodies, it leaves out null fields
 * by default. Optional request values therefore do not appear in the JSON.
 */
package com.business.goter.data

// JSON shapes of the API. Gson maps the field names as written, so they follow the server's keys.

data class DataResponse<T>(val data: T?)
/**
 * data is typed non-null, but if the key is absent Gson can still leave it null.
 */
data class ListResponse<T>(val data: List<T>)
data class BasicResponse(val success: Boolean, val message: String?)

/**
 * min_code and latest_code are version codes on the same scale as BuildConfig.VERSION_CODE.
 */
data class AppUpdate(val force: Boolean, val min_code: Int, val latest_code: Int, val message: String?, val url: String?)
data class Branding(
    val app_name: String?, val primary_color: String?, val logo: String?, val logo_white: String?,
    val support_phone: String?, val support_email: String?, val address: String?, val update: AppUpdate?,
)

data class LoginRequest(val mobile: String, val password: String)
data class LoginPinRequest(val mobile: String, val pin: String)
data class LoginOtpVerifyRequest(val token: String, val otp: String)
data class RegisterRequest(val name: String, val mobile: String, val password: String, val email: String?, val referrer: String?)
/**
 * A missing test_mode key leaves the primitive at false.
 */
data class LoginResponse(
    val success: Boolean, val message: String?, val token: String?,
    val otp_required: Boolean?, val masked: String?, val test_mode: Boolean,
)

data class ForgotSendRequest(val identifier: String)
data class ForgotSendResponse(val success: Boolean, val message: String?, val token: String?)
data class ForgotResetRequest(val token: String, val otp: String, val password: String, val password_confirmation: String)
data class ForgotResendRequest(val token: String)

data class UserDto(val id: Int, val name: String, val mobile: String, val email: String?, val city: String?, val has_pin: Boolean, val kyc_status: String?)
data class MeResponse(val user: UserDto?)
data class Dashboard(
    val balance: Double, val today_sales: Double, val today_txns: Int,
    val month_commission: Double, val notifications: Int,
)
data class Notice(val id: Int, val title: String, val body: String?, val created_at: String?)

/**
 * The same shape also comes back inside RechargeResponse.data after a payment.
 */
data class Txn(
    val id: Int, val txnid: String, val service: String, val operator: String?, val number: String,
    val amount: Double, val commission: Double, val status: String, val message: String?, val created_at: String,
)
data class LedgerEntry(val id: Int, val type: String, val amount: Double, val balance: Double, val description: String?, val ref: String?, val created_at: String)

data class DepositBank(val id: Int, val bank_name: String, val account_name: String?, val account_number: String, val ifsc: String?)
data class DepositBanksData(val banks: List<DepositBank>, val modes: List<String>)
data class FundRequestBody(val bank_id: Int, val amount: Double, val utr: String, val mode: String, val note: String?)
data class FundReqItem(val id: Int, val bank: String?, val amount: Double, val utr: String?, val mode: String?, val status: String, val created_at: String?)

data class Operator(val code: String, val name: String, val type: String?, val id: Int?)
data class Circle(val code: String, val name: String)
data class NumberInfo(val ok: Boolean, val operator_code: String?, val operator: String?, val circle_code: String?, val circle: String?)
/**
 * amount is a String here, not a number, so callers must parse it before doing arithmetic.
 */
data class Plan(val amount: String?, val validity: String?, val desc: String?)
data class PlanCat(val name: String?, val plans: List<Plan>?)
data class PlansResponse(val ok: Boolean, val categories: List<PlanCat>, val message: String?)
data class OperatorStatus(val available: Boolean, val reason: String?)
data class CommissionResponse(val earning: Double)
data class DthInfoItem(val label: String?, val value: String?)
data class DthInfoResponse(val status: Boolean, val error: String?, val data: List<DthInfoItem>?)

/**
 * Its keys are camelCase, unlike most requests. The unset optional fields stay null and are
 * dropped from the JSON.
 */
data class RechargeRequest(
    val operatorId: String, val number: String, val amount: Double, val circle: String? = null,
    val optional1: String? = null, val apiMpin: String? = null, val refid: String? = null,
)
data class RechargeResponse(val success: Boolean, val message: String?, val data: Txn?, val balance: Double)

data class AddMoneyRequest(val amount: Int)
/** An online add-money order; TezPay records the UPI app's reference (UTR) in utr. */
data class AddMoneyData(val order_id: String, val amount: Int, val vpa: String, val payee: String) { var utr: String? = null }
data class AddMoneyResponse(val success: Boolean, val message: String?, val data: AddMoneyData?)
/**
 * utr may be null, for example when TezPay found no reference in the UPI answer.
 */
data class AddMoneyConfirmRequest(val order_id: String, val utr: String?)

/**
 * Keys are camelCase, so the server must send accountNumber and verifyStatus under those exact
 * names.
 */
data class Ben(val id: Int, val name: String, val bank: String?, val accountNumber: String, val ifsc: String, val verifyStatus: String?)
/**
 * message is typed non-null, while error is optional.
 */
data class DmtResponse(val success: Boolean, val message: String, val error: String?)

data class CommRate(val operator: String?, val mode: String?, val type: String?, val value: Double)
data class CommCategory(val category: String, val items: List<CommRate>)
/**
 * Mobile and DTH rates come as flat lists, while BBPS rates are grouped into categories.
 */
data class CommissionChart(val plan: String?, val mobile: List<CommRate>, val dth: List<CommRate>, val bbps: List<CommCategory>)

data class DaybookSummary(
    val ordersToday: Int, val cashCollected: Double, val dispatchPending: Int,
    val pendingOrders: Int, val receivable: Double, val payable: Double,
)
data class DaybookOperator(val name: String, val collections: Int, val total: Double)
data class DaybookEntry(val description: String?, val type: String?, val at: String?, val amount: Double)
data class DaybookResponse(val date: String?, val summary: DaybookSummary?, val operators: List<DaybookOperator>, val entries: List<DaybookEntry>)

data class Earning(val order_no: String, val completed_at: String?, val net: Double, val gross: Double, val commission: Double)
data class EarningsResponse(val data: List<Earning>, val total: Double)

data class Complaint(val subject: String?, val message: String?, val txnid: String?)
data class AddComplaintReq(val subject: String, val message: String, val txnid: String)

data class KycDoc(val customName: String?, val createdAt: String?)
data class KycData(val status: String?, val remarks: String?, val documents: List<KycDoc>?)

/**
 * fetch decides whether BbpsScreen must fetch the bill before it shows the amount. lpg decides
 * whether the state, district and dealer pickers replace free typing of the second input.
 */
data class Biller(
    val id: String, val name: String, val input_label: String?, val opt_input_type: String?,
    val input2_label: String?, val opt_input2_type: String?, val fetch: Boolean, val lpg: Boolean,
)
data class BbpsCategory(val key: String, val name: String, val billers: List<Biller>)
data class BbpsBillersResponse(val categories: List<BbpsCategory>)
data class FetchBillRequest(val biller: String, val number: String, val extra: String?)
/**
 * rows is a list of label and value rows. refid is carried into the payment, and an amount above 0
 * fixes the amount to pay.
 */
data class FetchBillResponse(val success: Boolean, val message: String?, val rows: List<List<String>>?, val refid: String?, val amount: Double?)
data class LpgDealer(val code: String, val name: String)

data class Member(val id: Int, val name: String, val code: String, val mobile: String, val city: String?, val balance: Double, val active: Boolean)
data class DownlineStats(val total: Int, val active: Int, val balance: Double)
data class DownlineResponse(val data: List<Member>, val stats: DownlineStats?)
/**
 * The PIN confirms a fund move to or from a downline member.
 */
data class FundMoveRequest(val amount: Double, val pin: String, val note: String?)
data class FundMoveResponse(val success: Boolean, val message: String?, val member_balance: Double)
data class ToggleResponse(val success: Boolean, val message: String?, val active: Boolean)
