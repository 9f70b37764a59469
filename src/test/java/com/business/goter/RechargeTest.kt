/*
 * Drives the app's screens through mobile, DTH and Google Play recharges, a bill checkout that has
 * to be topped up by UPI, and online add-money, then checks the result both on screen and in the
 * stub's accounts and orders. Each class takes its login and setup from AppTest;
 * InsufficientBalanceTest logs in as a separate account whose balance is set to zero before the
 * app starts. Wallet payments end on the Review & Pay screen, either through checkoutWithPin or
 * with the same steps written out. Balance assertions are made against the stub after it has
 * debited the amount and credited any earning.
 */
package com.business.goter

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextClearance
import com.business.goter.data.AddMoneyConfirmRequest
import com.business.goter.data.ApiClient
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class RechargeTest : AppTest() {
    /**
     * Shared last step of a wallet payment: it waits for the review screen so that the PIN goes
     * into that screen's field.
     */
    private fun checkoutWithPin(pin: String) {
        waitFor("Review & Pay")
        type("4-digit PIN", pin)
        tap("Confirm & Pay")
    }

    @Test fun mobileRechargeFromTheWalletSeenInHistoryThenLogOut() {
        tap("Mobile")
        typeAt(0, RAVI)
        waitFor("auto-detected")
        waitFor("Airtel"); waitFor("Delhi NCR")
        tap("₹349")
        waitFor("You earn ₹8.73")
        tap("Pay ₹349.00")
        checkoutWithPin("1234")
        waitFor("Recharge of ₹349.00 on Airtel $RAVI successful.")
        tap("Done")
        waitFor("₹1,159.73")
        // The refused payment at the end of this class shows a balance of 1500 left untouched, so
        // 1500 − 349 + 8.73 earned = 1159.73. The stub debits the amount and then credits the
        // earning as a separate ledger entry.
        assertEquals(1159.73, stub.account(RAVI).balance, 0.001)
        tap("History")
        waitFor("Airtel · $RAVI")
        back()
        tapIcon("Log out")
        waitFor("Retailer login")
    }

    @Test fun dthInfoIsFetchedAndTheAmountPrefilled() {
        tap("DTH")
        typeAt(0, "1234567890")
        tap("Select operator")
        tap("Tata Play")
        tap("🔍 Fetch Connection Info")
        waitFor("R K Verma")
        waitFor("✓ Connection info fetched successfully")
        // The monthly amount fetched for this subscriber fills the amount, which is why ₹349.00
        // shows on the pay button.
        waitFor("Pay ₹349.00")
        // Clears the first editable field, the one that took the subscriber ID, so the next ID
        // does not get appended to the old one.
        compose.onAllNodes(hasSetTextAction())[0].performTextClearance()
        typeAt(0, "1234500000") // no monthly amount known yet: the amount typed stays
        tap("🔍 Fetch Connection Info")
        waitFor("A Khan")
        waitFor("✓ Connection info fetched successfully")
        waitFor("Pay ₹349.00")
    }

    @Test fun googlePlayCode() {
        tap("Google Play")
        typeAt(0, "9123456789")
        tap("₹100")
        tap("Pay ₹100.00")
        checkoutWithPin("1234")
        // Matches only the text before the code, because the stub generates four random groups on
        // each run.
        waitFor("Recharge successful. Google Play code:", substring = true)
        // 1500 − 100 paid + 1 earned.
        assertEquals(1400.0 + 1.0, stub.account(RAVI).balance, 0.001)
    }

    @Test fun operatorDownWrongMpinAndAmountsBelowOne() {
        tap("Mobile")
        typeAt(0, "9415000000")
        // This number's series maps to an operator that the stub lists as down, so the reason
        // appears as soon as the number is entered, before any payment is attempted.
        waitFor("BSNL recharges are under maintenance till 6 PM.")
        typeAt(1, "0")
        // An amount of 0 keeps the pay button disabled. The stub would also refuse any amount
        // under 1.
        compose.onNodeWithText("Pay ₹0.00").assertIsNotEnabled()
        back()
        tap("Mobile")
        typeAt(0, RAVI)
        tap("₹349")
        tap("Pay ₹349.00")
        checkoutWithPin("9999")
        waitFor("Invalid MPIN.")
        // The stub checks the MPIN before the balance and returns before debiting, so the wallet
        // keeps its 1500.
        assertEquals(1500.0, stub.account(RAVI).balance, 0.001)
    }
}

/**
 * Logs in as 9000000004 with its wallet emptied beforehand, so the checkout has to go through the
 * UPI top-up path.
 */
class InsufficientBalanceTest : AppTest(loginAs = "9000000004", prepare = { it.account("9000000004").balance = 0.0 }) {
    @Test fun checkoutGoesByUpiTopUpOfTheOrderAmountThenPaysFromTheWallet() {
        tap("Bill Pay")
        tap("Select biller")
        tap("Tata Power Delhi")
        type("Enter your ca number", "600700800")
        tap("Fetch Bill")
        tap("Pay ₹860.50")
        waitFor("Wallet balance kam hai. Neeche UPI / QR se pay karein, ya Add Money karein.")
        tap("Pay via UPI / QR")
        tap("Pay via UPI")
        val upi = answerUpi("Status=SUCCESS&ApprovalRefNo=UTR1")
        // The UPI request asks for a whole-rupee 861.00 in INR to cover the 860.50 bill. The stub
        // stores add-money orders in whole rupees, dropping any fraction of the amount it
        // receives.
        assertEquals("861.00" to "INR", upi.getQueryParameter("am") to upi.getQueryParameter("cu"))
        waitFor("Payment successful")
        back()
        // Once the top-up has credited the wallet, the payment resumes at the PIN step with this
        // account's own PIN.
        type("4-digit PIN", "2222")
        tap("Confirm & Pay")
        waitFor("Bill of ₹860.50 paid to Tata Power Delhi.")
    }
}

class AddMoneyOnlineTest : AppTest() {
    /** Adds money online and answers the UPI intent as the UPI app would. */
    private fun payByUpi(amount: String, answer: String) {
        tap("Add Money")
        typeAt(0, amount)
        tap("Proceed to pay")
        // The started intent has to carry a upi: URI, and answerUpi returns that URI.
        assertEquals("upi", answerUpi(answer).scheme)
    }

    @Test fun successCreditsTheWalletOnce() {
        payByUpi("500", "txnId=T1&responseCode=00&Status=SUCCESS&ApprovalRefNo=UTR998877")
        waitFor("Payment successful")
        // The credit only lands after the app confirms the order with the stub, so this waits on
        // the stub's balance: 1500 + 500 = 2000.
        until { stub.account(RAVI).balance == 2000.0 }
        val order = stub.orders.values.single()
        assertEquals("UTR998877", order.utr)
        // Confirming the same order and UTR again, directly through the API, has to be refused
        // because the order already holds a UTR. The balance stays at 2000.
        val again = runBlocking { ApiClient.service.addMoneyConfirm(AddMoneyConfirmRequest(order.id, "UTR998877")) }
        assertEquals(false to "This order is already credited.", again.success to again.message)
        assertEquals(2000.0, stub.account(RAVI).balance, 0.001)
        tap("Done")
        waitFor("₹2,000.00")
    }

    @Test fun failedAndPendingAnswersCreditNothing() {
        payByUpi("300", "txnId=T2&responseCode=ZM&Status=FAILURE")
        waitFor("UPI payment failed (ZM).")
        tap("Done")
        payByUpi("300", "txnId=T3&responseCode=01&Status=SUBMITTED")
        waitFor("Payment pending")
        // Neither answer reports success, so no order receives a UTR and nothing is credited.
        assertTrue(stub.orders.values.all { it.utr == null })
        assertEquals(1500.0, stub.account(RAVI).balance, 0.001)
    }
}
