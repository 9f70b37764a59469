/*
 * Holds the app's screen state as Compose state in one ViewModel and sends every backend call
 * through ApiClient.service on viewModelScope. Branding, the login flag, biometric and
 * notification values start from Prefs and are written back to it, so a restart shows cached
 * values before the server answers. Login either returns a session token at once or opens a
 * pending OTP challenge that verifyLoginOtp completes; each path that receives a session token
 * stores it and the mobile in Prefs and sets loggedIn. Errors from user actions become messages
 * through apiError, while background loaders swallow failures and keep their previous values.
 * endSession undoes a session and is also run by the auth-expired callback set in init.
 */
package com.business.goter.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.business.goter.BuildConfig
import com.business.goter.Prefs
import com.business.goter.data.ApiClient
import com.business.goter.data.Branding
import com.business.goter.data.Dashboard
import com.business.goter.data.DepositBanksData
import com.business.goter.data.ForgotResendRequest
import com.business.goter.data.ForgotResetRequest
import com.business.goter.data.ForgotSendRequest
import com.business.goter.data.ForgotSendResponse
import com.business.goter.data.FundReqItem
import com.business.goter.data.FundRequestBody
import com.business.goter.data.LoginOtpVerifyRequest
import com.business.goter.data.LoginPinRequest
import com.business.goter.data.LoginRequest
import com.business.goter.data.RechargeRequest
import com.business.goter.data.RegisterRequest
import com.business.goter.data.Txn
import com.business.goter.data.UserDto
import com.google.gson.JsonParser

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import retrofit2.HttpException

/**
 * One instance serves the screens that observe it, so the state below is shared between them.
 */
class AppViewModel : ViewModel() {

    /**
     * Seeded from Prefs so the cached brand shows on the first frame; the private setters mean
     * only loadBranding changes these four.
     */
    var primaryColor by mutableStateOf(Prefs.primaryColor); private set
    var branding by mutableStateOf<Branding?>(null); private set
    var logoUrl by mutableStateOf(Prefs.logoUrl); private set
    var appName by mutableStateOf(Prefs.appName); private set

    /**
     * Starts from the stored session, so a saved token opens the app as logged in; the setter
     * stays public.
     */
    var loggedIn by mutableStateOf(Prefs.isLoggedIn)
    var dashboard by mutableStateOf<Dashboard?>(null)
    var history by mutableStateOf<List<Txn>>(emptyList())
    var me by mutableStateOf<UserDto?>(null)
    /**
     * No method in this class assigns it; it is written and read from outside.
     */
    var pending by mutableStateOf<PendingPayment?>(null)
    var depositBanks by mutableStateOf<DepositBanksData?>(null)
    var myFundReqs by mutableStateOf<List<FundReqItem>>(emptyList())
    /**
     * Each user-triggered action sets this true and clears it in its finally block; the background
     * loaders (dashboard, history, me, banks, fund requests) never touch it.
     */
    var loading by mutableStateOf(false)
    /**
     * Cleared by login, loginPin, register and clearLoginError; nothing in this class puts a
     * message into it.
     */
    var toast by mutableStateOf<String?>(null)
    /** Last login attempt failed with this message. */
    var loginError by mutableStateOf<String?>(null)
    /** Login waiting for OTP verification. */
    var pendingLoginOtp by mutableStateOf<PendingLoginOtp?>(null)
    /**
     * Set by verifyLoginOtp on failure and cleared when a new OTP challenge opens or is cancelled.
     */
    var otpError by mutableStateOf<String?>(null)

    /**
     * These two mirror Prefs and change only through setBiometric and markNotifSeen (and
     * endSession for notifSeen), which keeps state and storage equal.
     */
    var biometricEnabled by mutableStateOf(Prefs.biometricEnabled); private set
    var notifSeen by mutableStateOf(Prefs.notifSeen); private set

    /**
     * The handlers launch on viewModelScope so the state changes they make run in this ViewModel's
     * coroutine scope rather than on whatever thread ApiClient calls from.
     */
    init {
        // Called by ApiClient when the server rejects the stored token.
        // Drop the session and go back to the login screen.
        ApiClient.onAuthExpired = {
            viewModelScope.launch { endSession() }
        }
        // Called by ApiClient when the server answers 403: the account is blocked.
        ApiClient.onBlocked = { viewModelScope.launch { loginCheck() } }
    }

    /**
     * Prefs is written before the state, so a recomposition triggered by the new value already
     * finds the stored value updated.
     */
    fun setBiometric(enabled: Boolean) { Prefs.biometricEnabled = enabled; biometricEnabled = enabled }
    fun markNotifSeen(count: Int) { Prefs.notifSeen = count; notifSeen = count }

    /**
     * Drops the stored session. Setting loggedIn to false sends the UI back to login. Clearing the
     * dashboard, the user, the history, the fund requests, the deposit banks and the seen count
     * (Prefs.clear() removed the stored one) stops the next account from seeing stale data.
     */
    internal fun endSession() {
        // Clearing Prefs first makes hasSavedSession false before loggedIn drops, so the login
        // screen does not see a stale stored session.
        Prefs.clear()
        loggedIn = false
        dashboard = null
        me = null
        history = emptyList()
        myFundReqs = emptyList()
        depositBanks = null
        notifSeen = 0
    }

    fun getSavedMobile() = Prefs.savedMobile
    /**
     * Computed from Prefs on each read rather than held as Compose state, so a change to the
     * stored session does not by itself trigger recomposition.
     */
    val hasSavedSession: Boolean get() = Prefs.isLoggedIn

    fun clearLoginError() {
        loginError = null
        toast = null
    }

    /**
     * Fetches app branding (name, colour, logo) and caches it in Prefs.
     */
    fun loadBranding() = viewModelScope.launch {
        try {
            // A response without data returns early, leaving the values cached from Prefs in
            // place.
            val b = ApiClient.service.branding().data ?: return@launch
            branding = b
            b.app_name?.let { appName = it; Prefs.appName = it }
            b.primary_color?.let { primaryColor = it; Prefs.primaryColor = it }
            // The white logo wins when present; a blank or missing logo keeps the previous URL
            // instead of erasing it.
            val logo = b.logo_white ?: b.logo
            if (!logo.isNullOrBlank()) { logoUrl = logo; Prefs.logoUrl = logo }
        } catch (_: Exception) { /* ignore */ }
    }

    /**
     * Three outcomes reach onDone: an OTP challenge (false, with pendingLoginOtp set), a session
     * token (true) or an error (false, with loginError set).
     */
    fun login(mobile: String, password: String, onDone: (Boolean) -> Unit) = viewModelScope.launch {
        loading = true
        loginError = null
        toast = null
        try {
            // The trimmed number is both sent and saved, so " 9876 " is stored as "9876".
            val mob = mobile.trim()
            val r = ApiClient.service.login(LoginRequest(mob, password))
            // This check must come before the plain-token branch, because both require a token;
            // swapped, the challenge token would be saved as the session token.
            if (r.success && r.otp_required == true && r.token != null) {
                pendingLoginOtp = PendingLoginOtp(r.token, mob, r.masked, r.test_mode, r.message)
                otpError = null
                onDone(false)
            } else if (r.success && r.token != null) {
                Prefs.token = r.token
                Prefs.savedMobile = mob
                loggedIn = true
                onDone(true)
            } else {
                loginError = r.message ?: "Login failed"
                onDone(false)
            }
        } catch (ex: Exception) {
            loginError = apiError(ex)
            onDone(false)
        } finally {
            loading = false
        }
    }

    fun verifyLoginOtp(code: String, onDone: (Boolean) -> Unit) = viewModelScope.launch {
        // Without an open challenge this returns at once, leaving loading unchanged and never
        // calling onDone.
        val pending = pendingLoginOtp ?: return@launch
        loading = true
        otpError = null
        try {
            val r = ApiClient.service.loginVerifyOtp(LoginOtpVerifyRequest(pending.token, code.trim()))
            if (r.success && r.token != null) {
                Prefs.token = r.token
                Prefs.savedMobile = pending.mobile
                // The challenge is cleared before loggedIn flips, so the OTP screen is gone when
                // the UI switches to the logged-in view.
                pendingLoginOtp = null
                loggedIn = true
                onDone(true)
            } else {
                otpError = r.message ?: "Invalid OTP"
                onDone(false)
            }
        } catch (ex: Exception) {
            otpError = apiError(ex)
            onDone(false)
        } finally {
            loading = false
        }
    }

    /** Extract the API's human-readable message from an HTTP error. */
    internal fun apiError(ex: Exception): String {
        // Worked cases: HTTP 422 with body {"message":"Invalid number"} returns "Invalid number";
        // HTTP 404 with a non-JSON body fails to parse, msg is null and the result is "Server
        // error (404). Dobara try karein."; an IOException is not an HttpException and gets the
        // network wording.
        try {
            if (ex is HttpException) {
                val code = ex.code()
                // The backend returns {"message":"..."}; prefer that for useful errors.
                val raw = ex.response()?.errorBody()?.string()
                val msg = try {
                    raw?.let { JsonParser.parseString(it).asJsonObject.get("message")?.asString }
                } catch (_: Exception) { null }
                // The server's generic throttle text is skipped so a 429 falls through to the
                // local wording below.
                if (!msg.isNullOrBlank() && msg != "Too Many Attempts.") return msg
                return when (code) {
                    401 -> "Mobile number ya password/PIN galat hai."
                    403 -> "Is account se app mein login nahi ho sakta."
                    422 -> "Mobile number aur password/PIN sahi se bharein."
                    429 -> "Bahut zyada try ho gaye. 1 minute ruk kar dobara try karein."
                    423 -> "Bahut baar galat PIN. Thodi der baad try karein ya Password se login karein."
                    in 500..599 -> "Server mein dikkat hai. Thodi der baad try karein."
                    else -> "Server error ($code). Dobara try karein."
                }
            }
            // Network/timeout. Debug builds show the exact reason and server URL.
            return if (BuildConfig.DEBUG)
                "Network error: ${ex.javaClass.simpleName}: ${ex.message}\nServer: ${ApiClient.baseUrl()}"
            else
                "Network error. Please check your internet connection."
        } catch (_: Exception) {
            // Reached when reading the error body or building the message throws, so callers
            // always receive a string.
            return "Something went wrong. Please try again."
        }
    }

    /**
     * Dropping the challenge discards its token; logging in again starts a new one.
     */
    fun cancelLoginOtp() {
        pendingLoginOtp = null
        otpError = null
    }

    /**
     * Unlike login there is no OTP branch: a token logs in directly and anything else becomes
     * loginError, with HTTP 423 mapped by apiError to the locked-PIN wording.
     */
    fun loginPin(mobile: String, pin: String, onDone: (Boolean) -> Unit) = viewModelScope.launch {
        loading = true
        loginError = null
        toast = null
        try {
            val mob = mobile.trim()
            val r = ApiClient.service.loginPin(LoginPinRequest(mob, pin))
            if (r.success && r.token != null) {
                Prefs.token = r.token
                Prefs.savedMobile = mob
                loggedIn = true
                onDone(true)
            } else {
                loginError = r.message ?: "PIN login failed"
                onDone(false)
            }
        } catch (ex: Exception) {
            loginError = apiError(ex)
            onDone(false)
        } finally {
            loading = false
        }
    }

    // Already logged in via saved token — biometric just unlocks the app.
    fun unlockWithBiometric(onDone: () -> Unit) { loggedIn = true; onDone() }

    // ── Forgot password (OTP → token → reset) ──
    // Callback wrappers: Retrofit suspend calls throw on non-2xx (HTTP 4xx/5xx)
    // — catch so callers don't have to wrap every call in try/catch.

    fun forgotSend(identifier: String, onDone: (ForgotSendResponse) -> Unit) = viewModelScope.launch {
        // Any exception is turned into a failed ForgotSendResponse, so onDone is called exactly
        // once on every path that runs.
        loading = true
        try {
            val r = ApiClient.service.forgotSend(ForgotSendRequest(identifier.trim()))
            onDone(r)
        } catch (_: Exception) {
            onDone(ForgotSendResponse(false, "Network error. Please try again.", null))
        } finally { loading = false }
    }

    fun forgotReset(token: String, code: String, password: String, onDone: (Boolean, String) -> Unit) = viewModelScope.launch {
        loading = true
        try {
            // The same password is passed in two positions of the request.
            val r = ApiClient.service.forgotReset(
                ForgotResetRequest(token, code, password, password)
            )
            // The server message wins; the local text is picked by success only when the message
            // is null.
            onDone(r.success, r.message ?: if (r.success) "Password reset." else "Failed")
        } catch (_: Exception) {
            onDone(false, "Network error. Please try again.")
        } finally { loading = false }
    }

    fun forgotResend(token: String, onDone: (Boolean, String) -> Unit) = viewModelScope.launch {
        loading = true
        try {
            // Failures here are reported only through onDone; no error state in this ViewModel is
            // set.
            val r = ApiClient.service.forgotResend(ForgotResendRequest(token))
            onDone(r.success, r.message ?: "OTP resent.")
        } catch (_: Exception) {
            onDone(false, "Network error. Please try again.")
        } finally { loading = false }
    }

    /** Self-register an account. Logs in directly when the server returns a token,
     *  otherwise the new account waits for admin activation. */
    fun register(
        name: String,
        mobile: String,
        email: String,
        password: String,
        ref: String,
        onDone: (Boolean, Boolean, String) -> Unit // (loggedIn, registered, message)
    ) = viewModelScope.launch {
        // Outcomes: a token gives (true, true), success without a token gives (false, true) and
        // the account awaits activation, and failure gives (false, false) with registerError set.
        loading = true
        registerError = null
        toast = null
        try {
            val mob = mobile.trim()
            // Blank email or referral becomes null rather than an empty string.
            val r = ApiClient.service.register(
                RegisterRequest(
                    name.trim(),
                    mob,
                    password,
                    email.trim().ifBlank { null },
                    ref.trim().ifBlank { null }
                )
            )
            if (r.success && r.token != null) {
                Prefs.token = r.token
                Prefs.savedMobile = mob
                loggedIn = true
                onDone(true, true, r.message ?: "Registration successful.")
            } else if (r.success) {
                onDone(false, true, r.message ?: "Registration successful. Please wait for admin activation.")
            } else {
                val msg = r.message ?: "Registration failed"
                registerError = msg
                onDone(false, false, msg)
            }
        } catch (ex: Exception) {
            val msg = apiError(ex)
            registerError = msg
            onDone(false, false, msg)
        } finally { loading = false }
    }
    /**
     * Cleared at the start of each register call and set only by its failure paths.
     */
    var registerError by mutableStateOf<String?>(null)

    // ── Add Funds ──
    fun loadDepositBanks() = viewModelScope.launch {
        // These loaders keep the previous value on failure and do not set loading, so they can run
        // in the background.
        try { depositBanks = ApiClient.service.depositBanks().data }
        catch (_: Exception) { }
    }
    fun loadMyFundReqs() = viewModelScope.launch {
        try { myFundReqs = ApiClient.service.myFundRequests().data }
        catch (_: Exception) { }
    }
    fun submitFundReq(
        bankId: Int, amount: Double, utr: String, mode: String, note: String,
        onDone: (Boolean, String) -> Unit
    ) = viewModelScope.launch {
        loading = true
        try {
            val r = ApiClient.service.fundRequest(
                FundRequestBody(bankId, amount, utr.trim(), mode, note.ifBlank { null })
            )
            // loadMyFundReqs launches its own coroutine, so onDone runs before the refreshed list
            // arrives.
            if (r.success) { loadMyFundReqs(); onDone(true, r.message ?: "Request submitted") }
            else onDone(false, r.message ?: "Request failed")
        } catch (ex: Exception) {
            onDone(false, apiError(ex))
        } finally { loading = false }
    }

    /**
     * dashboard stays at its previous value, possibly null, when the call fails.
     */
    fun loadDashboard() = viewModelScope.launch {
        try { dashboard = ApiClient.service.dashboard().data } catch (_: Exception) {}
    }

    fun loadHistory() = viewModelScope.launch {
        try { history = ApiClient.service.history().data } catch (_: Exception) {}
    }

    fun loadMe() = viewModelScope.launch {
        try { me = ApiClient.service.me().user } catch (_: Exception) {}
    }

    /**
     * Example: a response with data and balance 450.0 updates the shown balance to 450.0 and
     * passes the transaction with the server message, or "Submitted" or "Failed" when the message
     * is null.
     */
    fun recharge(operator: String, number: String, amount: Double, circle: String?, pin: String? = null, onResult: (Txn?, String) -> Unit) =
        viewModelScope.launch {
            loading = true
            try {
                val r = ApiClient.service.recharge(
                    RechargeRequest(
                        operatorId = operator,
                        number = number,
                        amount = amount,
                        circle = circle,
                        apiMpin = pin
                    )
                )
                if (r.data != null) {
                    // copy yields a new object, so assigning it triggers recomposition; with no
                    // dashboard loaded yet this stays null.
                    dashboard = dashboard?.copy(balance = r.balance)
                }
                onResult(r.data, r.message ?: if (r.success) "Submitted" else "Failed")
            } catch (e: Exception) {
                // Every exception here reports a null transaction, with the server's message for an
                // HTTP error and the network wording otherwise.
                onResult(null, apiError(e))
            } finally { loading = false }
        }

    /**
     * The server call is attempted first, and endSession runs whether or not it succeeds, so local
     * sign-out never depends on the network.
     */
    fun logout() = viewModelScope.launch {
        try { ApiClient.service.logout() } catch (_: Exception) {}
        endSession()
    }
}
