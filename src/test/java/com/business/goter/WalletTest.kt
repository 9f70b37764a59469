/*
 * UI tests for bill payment and the wallet: BBPS bill fetch and payment, choosing an LPG dealer,
 * the bank-deposit fund request, and the filters on the wallet ledger and the transaction history.
 * Balances and fund requests are checked in the stub. The history tests rely on the seeded
 * records' operators, statuses and ages.
 */
package com.business.goter

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import com.business.goter.data.ApiClient
import com.business.goter.data.RechargeRequest
import com.business.goter.ui.screens.dayStr
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class BbpsTest : AppTest() {
    @Test fun electricityBillFetchedAndPaidAtItsFixedAmount() {
        tap("Bill Pay")
        tap("Select biller")
        tap("BSES Rajdhani")
        // Fetching needs the bill number first.
        compose.onNodeWithText("Fetch Bill").assertIsNotEnabled()
        type("Enter your ca number", "100200300")
        tap("Fetch Bill")
        // For billers that require a fetch, the stub only accepts a payment of exactly the fetched
        // amount.
        waitFor("Bill amount (fixed)")
        waitFor("Ravi Kumar")
        tap("Pay ₹1240.00")
        waitFor("Review & Pay")
        type("4-digit PIN", "1234")
        tap("Confirm & Pay")
        waitFor("Bill of ₹1,240.00 paid to BSES Rajdhani.")
        // 1500 − 1240 + 2 earned on the bill.
        assertEquals(1500.0 - 1240 + 2, stub.account(RAVI).balance, 0.001)
    }

    @Test fun lpgDealerChosenThroughStateAndDistrict() {
        tap("Bill Pay")
        tap("LPG Gas")
        tap("Select biller")
        tap("HP Gas")
        type("Enter your consumer number", "7000123")
        tap("Select state"); tap("Delhi")
        tap("Select district"); tap("New Delhi")
        tap("Select dealer"); tap("Sharma Gas Agency")
        // The chosen dealer is shown with both its name and its code.
        waitFor("Sharma Gas Agency  ·  DLR1001")
        tap("Fetch Bill")
        waitFor("Pay ₹903.00")
    }

    @Test fun payWaitsForTheBillNumber() {
        tap("Bill Pay")
        tap("FASTag")
        tap("Select biller")
        tap("ICICI Bank FASTag")
        // The amount is entered before the vehicle number, and the pay button stays disabled until
        // the number is filled in as well.
        type("0", "150")
        compose.onNodeWithText("Pay ₹150.00").assertIsNotEnabled()
        type("Enter your vehicle number", "DL01AB1234")
        type("0", "150")
        compose.onNodeWithText("Pay ₹150.00").assertIsEnabled()
    }
}

class WalletTest : AppTest() {
    @Test fun fundRequestIsSubmittedAndListedAsPending() {
        tap("Add Money")
        tap("Bank deposit")
        tap("State Bank of India")
        tap("IMPS")
        type("Amount", "1000")
        type("UTR / reference", "UTR5551")
        tap("Submit request")
        waitFor("Request submitted. It will be credited once approved.")
        tap("OK")
        waitFor("PENDING")
        // The stub stores new fund requests as pending, and the screen shows this in upper case.
        assertEquals("pending", stub.fundReqs.single().status)
    }

    @Test fun ledgerFilteredToDebitsAndBySearch() {
        // Makes a recharge that writes a debit and a commission credit to the ledger.
        runBlocking { ApiClient.service.recharge(RechargeRequest("JIO", "9123456789", 100.0, apiMpin = "1234")) }
        tap("Wallet")
        waitFor("Commission on", substring = true)
        // The Debit filter keeps the recharge and hides the commission credit; the search below
        // does the reverse.
        tap("Debit")
        waitFor("Recharge Jio 9123456789")
        assertTrue(gone("Commission on", substring = true))
        tap("All")
        type("Search description, reference…", "commission")
        waitFor("Commission on", substring = true)
        assertTrue(gone("Recharge Jio 9123456789"))
    }

    @Test fun historyFilteredToFailedWithTheSummaryOfWhatIsLeft() {
        tap("History")
        waitFor("Jio · 9123456789")
        // Only failed records remain, and their summary comes to ₹0.00.
        tap("Failed")
        waitFor("Airtel · 9876500001")
        assertTrue(gone("Jio · 9123456789"))
        waitFor("₹0.00")
    }

    @Test fun dateChipsAndTheCustomRange() {
        tap("History")
        // Today keeps only today's records; the seeded Airtel record is older.
        tap("Today")
        waitFor("Jio · 9123456789")
        assertTrue(gone("Airtel · 9876500001"))
        // 7D brings in a Tata Play record from within the week but still leaves out the Vi record.
        tap("7D")
        waitFor("TS".let { "Tata Play · 1234567890" })
        assertTrue(gone("Vi · 7000111222"))
        tap("Custom")
        val day = dayStr(12)
        // dayStr gives yyyy-MM-dd, and the date fields take the same date as month, day and year
        // digits with no separators.
        type("Start date", day.substring(5, 7) + day.substring(8, 10) + day.substring(0, 4))
        type("End date", day.substring(5, 7) + day.substring(8, 10) + day.substring(0, 4))
        tap("Apply")
        // A one-day range twelve days back contains the Vi record and not today's Jio record.
        waitFor("Range: $day → $day")
        waitFor("Vi · 7000111222")
        assertTrue(gone("Jio · 9123456789"))
    }
}
