/*
 * Drives the real app against the in-process stub through AppTest's helpers, with one class per
 * flow: splash and update prompts, login by password, OTP and PIN, fingerprint unlock,
 * registration, password reset, and session loss. Each class chooses its starting session through
 * loginAs and prepare, both of which run before the activity starts. loginAs = null starts signed
 * out. Steps wait on visible text rather than sleeping. Some tests reach into the stub's branding,
 * outbox or accounts to change its answers or to read the codes it sent.
 */
package com.business.goter

import androidx.biometric.BiometricPrompt
import androidx.biometric.BiometricViewModel
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.performTextClearance
import androidx.lifecycle.ViewModelProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SplashTest : AppTest(loginAs = null) {
    @Test fun splashShowsTheBrandingThenLogin() {
        waitFor("Goter Pay")
        waitFor("Retailer login")
        // By the time login shows, the branding from the stub's response has been saved into
        // Prefs.
        assertEquals("Goter Pay" to "#0B5CAD", Prefs.appName to Prefs.primaryColor)
        assertTrue(Prefs.logoUrl.endsWith("/logo.png"))
    }

    @Test fun optionalUpdateIsDismissedAndAForcedOneStays() {
        waitFor("Retailer login")
        // Setting latest_code to 2 and reloading branding on the UI thread brings up the optional
        // prompt, which Later then dismisses.
        stub.branding["update"].asJsonObject.addProperty("latest_code", 2)
        compose.runOnUiThread { vm.loadBranding() }
        tap("Later")
        until { gone("Update available") }
        // force together with min_code 2 turns it into the required prompt, which offers no Later
        // and stays after back.
        stub.branding["update"].asJsonObject.apply { addProperty("force", true); addProperty("min_code", 2) }
        compose.runOnUiThread { vm.loadBranding() }
        waitFor("Update required")
        assertTrue(gone("Later"))
        back()
        waitFor("Update required")
    }
}

/**
 * prepare saves the mobile before the activity starts, so the login field opens prefilled with it.
 */
class LoginTest : AppTest(loginAs = null, prepare = { Prefs.savedMobile = RAVI }) {
    private fun mobile(m: String) {
        waitFor("Retailer login")
        // Clears the prefilled mobile first; otherwise typing would append to it.
        compose.onNode(hasSetTextAction() and hasText(RAVI)).performTextClearance()
        type("Mobile number", m)
    }

    @Test fun savedMobileIsPrefilledAndServerErrorsShow() {
        // The first attempt uses a wrong password so that the server's own error text shows. The
        // right password then gets through to home.
        type("Password", "wrong")
        tap("Login")
        waitFor("Mobile number ya password/PIN galat hai.")
        compose.onNode(hasSetTextAction() and hasText("Password")).performTextClearance()
        type("Password", "secret123")
        tap("Login")
        waitFor("Wallet balance")
    }

    @Test fun otpStepWithAWrongThenTheRightCode() {
        // For this mobile the password step leads to an OTP step. A wrong code is refused, and
        // cancelling and logging in again sends a new one.
        mobile("9123456789")
        type("Password", "secret123")
        tap("Login")
        waitFor("OTP sent to ******6789")
        type("OTP", "000000")
        tap("Verify OTP")
        waitFor("Invalid OTP.")
        tap("Cancel")
        tap("Login")
        waitFor("OTP sent to ******6789")
        // Reads the last message the stub sent and keeps its digits as the code.
        type("OTP", stub.outbox.last().second.filter(Char::isDigit))
        tap("Verify OTP")
        waitFor("Hi, Priya Sharma")
    }

    @Test fun pinLogin() {
        tap("PIN")
        type("PIN", "1234")
        tap("Login")
        waitFor("Hi, Ravi Kumar")
    }
}

/**
 * prepare turns biometrics on over the saved default session, so the app starts behind the
 * fingerprint unlock.
 */
class FingerprintTest : AppTest(prepare = { Prefs.biometricEnabled = true }) {
    @Test fun savedSessionStartsLockedAndTheFingerprintUnlocksIt() {
        tap("  Unlock with fingerprint")
        // The sensor is a device: answer the prompt's callback as it would.
        val prompt = ViewModelProvider(compose.activity)[BiometricViewModel::class.java]
        // getClientCallback is not public, so reflection fetches the callback that the prompt
        // would call.
        val callback = BiometricViewModel::class.java.getDeclaredMethod("getClientCallback")
            .apply { isAccessible = true }.invoke(prompt) as BiometricPrompt.AuthenticationCallback
        // AuthenticationResult's constructor is also not public. It is built here with no crypto
        // object and a biometric result type.
        val result = BiometricPrompt.AuthenticationResult::class.java
            .getDeclaredConstructor(BiometricPrompt.CryptoObject::class.java, Int::class.javaPrimitiveType)
            .apply { isAccessible = true }.newInstance(null, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC)
        // A lockout error comes first and its text must show; only the later success opens home.
        compose.runOnUiThread { callback.onAuthenticationError(BiometricPrompt.ERROR_LOCKOUT, "Too many attempts") }
        waitFor("Too many attempts")
        compose.runOnUiThread { callback.onAuthenticationSucceeded(result) }
        waitFor("Hi, Ravi Kumar")
    }
}

class RegisterTest : AppTest(loginAs = null) {
    private fun fill(mobile: String, confirm: String = "secret123", referrer: String? = null) {
        tap("Create account")
        type("Your name", "Asha Rao")
        type("10-digit mobile", mobile)
        type("Password", "secret123")
        // Any confirm value other than secret123 makes the form mismatch before a call is made.
        type("Re-enter password", confirm)
        referrer?.let { type("Referrer's mobile", it) }
        tap("Register")
    }

    @Test fun registrationWithAReferrerIsLoggedIn() {
        // With a referrer the stub logs the new account in at once; without one, the account waits
        // for activation.
        fill("9000000010", referrer = RAVI)
        waitFor("Hi, Asha Rao")
    }

    @Test fun registrationWithoutAReferrerWaitsForActivation() {
        fill("9000000011")
        waitFor("Registration successful. Your account will be active once the admin approves it.")
        tap("Back to login")
        waitFor("Retailer login")
    }

    @Test fun mismatchedConfirmationIsRefusedWithoutACall() {
        fill("9000000012", confirm = "secret999")
        waitFor("Passwords do not match.")
        // The stub holds no account for this mobile, which shows that submit returned before
        // calling register.
        assertTrue(stub.accounts.none { it.mobile == "9000000012" })
    }
}

class ForgotPasswordTest : AppTest(loginAs = null) {
    @Test fun resetThroughToLoginWithTheNewPassword() {
        tap("Forgot password?")
        type("Registered mobile or email", RAVI)
        tap("Send OTP")
        // Only the last four digits of the mobile are shown, and the resend has its own wording.
        waitFor("OTP sent to ******3210")
        tap("Resend OTP")
        waitFor("OTP sent again to ******3210")
        type("OTP", stub.outbox.last().second.filter(Char::isDigit))
        type("New password", "newpass1")
        tap("Reset password")
        tap("Back to login")
        type("Mobile number", RAVI)
        type("Password", "newpass1")
        tap("Login")
        waitFor("Hi, Ravi Kumar")
    }
}

class SessionEndTest : AppTest() {
    @Test fun rejectedTokenReturnsToLogin() {
        waitFor("Hi, Ravi Kumar")
        // Once the stub ends the sessions, the request made on opening Wallet is rejected. The app
        // then returns to login and clears the token.
        stub.endSessions(RAVI)
        tap("Wallet")
        waitFor("Retailer login")
        assertTrue(Prefs.token == null)
    }

    @Test fun blockedAccountDropsTheSessionWithItsMessage() {
        tapIcon("Notifications")
        waitFor("Welcome to Goter Pay")
        // The account is blocked while the notifications screen is open. After back, login must
        // show the block message with Login disabled, and the next account must see none of this
        // account's data.
        stub.account(RAVI).blocked = true
        back()
        waitFor("Aapka account block/suspend ho gaya hai. Dobara login karein.")
        compose.onNodeWithText("Login").assertIsNotEnabled()
        nextAccountSeesOnlyItsOwn()
    }
}
