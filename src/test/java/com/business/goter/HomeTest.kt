/*
 * Checks home and its side screens for the signed-in default account against the stub. Each test
 * navigates by visible text and icons. It then asserts either on what the screen shows or on the
 * stub's account state after an action, such as the balances after a fund transfer. The logout
 * test ends by logging in a second account to check that no data carries over.
 */
package com.business.goter

import android.content.Intent
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class HomeTest : AppTest() {
    @Test fun balanceServicesBadgeAndTheFingerprintSetting() {
        waitFor("₹1,500.00")
        // "2" is the unseen-notifications badge, which must disappear once the notifications
        // screen has been visited.
        waitFor("2")
        tap("Earnings")
        waitFor("Total Collected This Month")
        back()
        tapIcon("Notifications")
        waitFor("Welcome to Goter Pay")
        back()
        waitFor("₹1,500.00")
        until { gone("2") }
        // onNode demands a single match, so the fingerprint switch must be the only toggleable
        // node. Clicking it turns biometrics on.
        compose.onNode(isToggleable()).performScrollTo().performClick()
        assertTrue(Prefs.biometricEnabled)
    }

    @Test fun downlineFundsToggleAndSearch() {
        tap("Downline")
        waitFor("Neha Gupta")
        type("Search by name, code or city", "Noida")
        until { gone("Neha Gupta") }
        tap("Add")
        type("Amount", "100")
        type("PIN", "1234")
        tap("Add ₹100")
        waitFor("₹100.00 added to Sunil Verma.")
        tap("OK")
        // Moving ₹100 leaves 1400 with the sender, down from 1500, and 300 with the receiver, so
        // the receiver started at 200.
        assertEquals(1400.0 to 300.0, stub.account(RAVI).balance to stub.account("9000000004").balance)
        tap("Deactivate")
        waitFor("Deactivate Sunil Verma?")
        // Once the dialog is up, two nodes read Deactivate; the last one is clicked to confirm.
        compose.onAllNodesWithText("Deactivate").onLast().performClick()
        waitFor("Sunil Verma is now inactive.")
        assertFalse(stub.account("9000000004").active)
    }

    @Test fun contactOpensComplaints() {
        tap("Contact Us")
        waitFor("+91 11 4000 1234")
        tap("Raise a complaint")
        waitFor("No complaints yet.")
    }

    @Test fun referralSharesTheCodeWithTheAppName() {
        tap("Refer & Earn")
        waitFor(RAVI)
        tap("Share")
        // Share starts a chooser, and the intent it wraps carries the text checked below.
        val chooser = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val text = (chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text.contains("Goter Pay") && text.contains(RAVI))
    }

    @Test fun profileShowsTheAccountAndLogsOut() {
        tapIcon("Notifications")
        waitFor("Welcome to Goter Pay")
        back()
        tap("Profile")
        waitFor("ravi@example.com")
        waitFor("New Delhi")
        tap("Log out")
        waitFor("Retailer login")
        await { Prefs.token == null } // the server's logout answers after the screen has gone
        nextAccountSeesOnlyItsOwn()
    }
}
