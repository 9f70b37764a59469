/*
 * Drives AppViewModel directly, without any screens, against the stub from StubRule, which starts
 * with nobody logged in. The view model reports back through callbacks and properties, so each
 * test stores the callback's result in a local and await polls until it is set. Prefs is checked
 * to see which session survives. The tests cover password, OTP and PIN login, the server's error
 * replies as the app words them, registration, password reset, a recharge and the loss of a
 * session.
 */
package com.business.goter

import com.business.goter.ui.AppViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** AppViewModel against the stub: sessions, the server's errors in the app's words, money calls. */
@RunWith(RobolectricTestRunner::class)
class ViewModelTest {
    @get:Rule val app = StubRule(loginAs = null)
    /**
     * Returns true for a finished login and false when an OTP step follows, as the next test
     * shows.
     */
    private fun login(vm: AppViewModel, mobile: String, password: String): Boolean? {
        var result: Boolean? = null
        vm.login(mobile, password) { result = it }
        await { result != null }
        return result
    }

    @Test fun passwordLoginStoresTheSession() {
        val vm = AppViewModel()
        // The spaces around the number are dropped before the mobile is saved.
        assertEquals(true, login(vm, " 9876543210 ", "secret123"))
        assertTrue(vm.loggedIn)
        assertNotNull(Prefs.token)
        assertEquals("9876543210", Prefs.savedMobile)
    }

    @Test fun otpStepComesBeforeTheSession() {
        val vm = AppViewModel()
        // This account needs an OTP, so the first step returns false and stores no session token.
        assertEquals(false, login(vm, "9123456789", "secret123"))
        val pending = vm.pendingLoginOtp!!
        assertNull(Prefs.token)
        // Six stars followed by the last four digits of the number.
        assertEquals("******6789", pending.masked)
        var ok: Boolean? = null
        // The stub draws its codes from 100000..999999, so 000000 can never match.
        vm.verifyLoginOtp("000000") { ok = it }
        await { ok != null }
        assertEquals("Invalid OTP.", vm.otpError)
        ok = null
        // The only digits in the stub's SMS text are the code's, so filtering for digits recovers
        // the OTP.
        vm.verifyLoginOtp(app.stub.outbox.last().second.filter(Char::isDigit)) { ok = it }
        await { ok != null }
        assertTrue(ok!! && vm.loggedIn && Prefs.token != null)
        assertNull(vm.pendingLoginOtp)
    }

    @Test fun pinLogin() {
        val vm = AppViewModel()
        var ok: Boolean? = null
        vm.loginPin("9876543210", "1234") { ok = it }
        await { ok != null }
        assertTrue(ok!! && vm.loggedIn)
    }

    @Test fun serverErrorsInTheAppsWords() {
        val vm = AppViewModel()
        login(vm, "9876543210", "wrong")
        assertEquals("Mobile number ya password/PIN galat hai.", vm.loginError)
        login(vm, "9000000003", "secret123")
        assertEquals("Is account se app mein login nahi ho sakta.", vm.loginError)
        login(vm, "9000000006", "secret123")
        assertEquals("Your account is waiting for activation by the admin.", vm.loginError)
        // Together with the first wrong attempt above, this makes five failures. From then on the
        // stub answers 429 even for the right password, as checked next.
        repeat(4) { login(vm, "9876543210", "wrong") }
        login(vm, "9876543210", "secret123")
        assertEquals("Bahut zyada try ho gaye. 1 minute ruk kar dobara try karein.", vm.loginError)
        assertFalse(vm.loggedIn)
    }

    @Test fun registrationWithAndWithoutAToken() {
        val vm = AppViewModel()
        var r: Triple<Boolean, Boolean, String>? = null
        // With an existing referrer, the new account is active at once and gets a session, and the
        // referrer's id becomes its parent.
        vm.register("Asha Rao", "9000000010", "", "secret123", "9876543210") { a, b, m -> r = Triple(a, b, m) }
        await { r != null }
        assertEquals(Triple(true, true, "Registration successful."), r)
        assertEquals(1, app.stub.account("9000000010").parent)
        // Removes the first registration's session so the second registration starts without one.
        Prefs.clear(); r = null
        vm.register("Dev Shah", "9000000011", "dev@example.com", "secret123", "") { a, b, m -> r = Triple(a, b, m) }
        await { r != null }
        // Without a referrer, the stub accepts the account but returns no token. The first flag is
        // therefore false, the second true, and no session is stored.
        assertEquals(false to true, r!!.first to r!!.second)
        assertNull(Prefs.token)
        r = null
        vm.register("Dev Shah", "9000000011", "", "secret123", "") { a, b, m -> r = Triple(a, b, m) }
        await { r != null }
        assertEquals("The mobile has already been taken.", vm.registerError)
    }

    @Test fun forgotPasswordSendsAnOtpAndResets() {
        val vm = AppViewModel()
        var token: String? = null
        vm.forgotSend("ravi@example.com") { token = it.token }
        await { token != null }
        var done: Pair<Boolean, String>? = null
        // A wrong code keeps the reset session open, so the same token works for the next attempt.
        vm.forgotReset(token!!, "000000", "newpass1") { ok, m -> done = ok to m }
        await { done != null }
        assertEquals(false to "Invalid OTP.", done)
        done = null
        vm.forgotReset(token!!, app.stub.outbox.last().second.filter(Char::isDigit), "newpass1") { ok, m -> done = ok to m }
        await { done != null }
        assertTrue(done!!.first)
        // Only the new password should work now.
        assertEquals(true, login(vm, "9876543210", "newpass1"))
    }

    @Test fun rechargeDebitsTheWallet() {
        // The session token is put in place before the view model is built.
        Prefs.token = app.stub.tokenFor("9876543210")
        val vm = AppViewModel()
        vm.loadDashboard(); await { vm.dashboard != null }
        var msg: String? = null
        vm.recharge("JIO", "9123456789", 100.0, "MH", "1234") { _, m -> msg = m }
        await { msg != null }
        // 1500 − 100 + 3: the recharge is debited and its earning of 3 credited.
        assertEquals(1500.0 - 100 + 3, app.stub.account("9876543210").balance, 0.001)
        // The shown balance follows the payment without another loadDashboard call.
        assertEquals(1403.0, vm.dashboard!!.balance, 0.001)
        vm.loadHistory(); await { vm.history.isNotEmpty() }
        assertEquals("Jio" to "SUCCESS", vm.history.first().let { it.operator to it.status })
        msg = null
        vm.recharge("JIO", "9123456789", 0.0, "MH", "1234") { _, m -> msg = m }
        await { msg != null }
        // The stub refuses amounts below 1 with 422, and its message reaches the callback
        // unchanged.
        assertEquals("The amount must be at least 1.", msg)
    }

    @Test fun rejectedTokenEndsTheSession() {
        Prefs.token = app.stub.tokenFor("9876543210")
        val vm = AppViewModel()
        // Fills every list first, so the assertions below show that ending the session empties
        // them, not that they were never loaded.
        vm.submitFundReq(1, 500.0, "UTR1001", "IMPS", "") { _, _ -> }
        vm.loadHistory(); vm.loadDepositBanks()
        await { vm.history.isNotEmpty() && vm.depositBanks != null && vm.myFundReqs.isNotEmpty() }
        // Drops the account's tokens in the stub, so the next call gets a 401.
        app.stub.endSessions("9876543210")
        vm.loadDashboard()
        await { !vm.loggedIn }
        assertNull(Prefs.token)
        assertNull(vm.dashboard)
        assertTrue(vm.history.isEmpty() && vm.myFundReqs.isEmpty() && vm.depositBanks == null)
    }
}
