/*
 * UI tests for money transfer, the commission chart, the day book, earnings, complaints and KYC
 * upload, all run against the stub and its seeded records. Some tests first make a recharge
 * directly through ApiClient.service so that the reports include a fresh record. Others set
 * stub.beforeReply to throw, to exercise the app's network-error handling.
 */
package com.business.goter

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import com.business.goter.data.ApiClient
import com.business.goter.data.RechargeRequest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class DmtTest : AppTest() {
    /**
     * Taps the beneficiary by part of its row text, fills in the amount and the transaction PIN,
     * then sends.
     */
    private fun transfer(to: String, amount: String, pin: String) {
        tap(to, substring = true)
        type("Amount (₹)", amount)
        type("Transaction PIN", pin)
        tap("Send")
    }
    /**
     * Clicks the clickable node that sits inside a node showing this beneficiary's name, which is
     * its delete control. onNode needs exactly one match, so only one row may show that name.
     */
    private fun delete(ben: String) =
        compose.onNode(hasClickAction() and hasAnyAncestor(hasText(ben, substring = true))).performClick()

    @Test fun addTransferToAndDeleteABeneficiary() {
        tap("Money Transfer")
        tap("Add beneficiary")
        type("Account holder name", "Sita Devi")
        type("Account number", "123456789012")
        type("IFSC", "sbin0005678")
        tap("Save")
        tap("OK")
        // New beneficiaries are stored unverified and become verified on their first transfer;
        // this is checked below after the screen is reopened.
        waitFor("NOT VERIFIED")
        transfer("Sita Devi", "250", "1234")
        waitFor("₹250.00 sent to Sita Devi.")
        // Transfers carry no earning in the stub: 1500 − 250 = 1250.
        assertEquals(1250.0, stub.account(RAVI).balance, 0.001)
        tap("OK")
        back()
        tap("Money Transfer")
        waitFor("Sita Devi")
        assertTrue(gone("NOT VERIFIED"))
        stub.bens.removeIf { it.name == "Mohan Lal" } // removed meanwhile on another device
        // The row is still on screen from the earlier load, so the delete reaches the stub, which
        // answers that the beneficiary is not found.
        delete("Mohan Lal")
        waitFor("Beneficiary not found.")
        tap("OK")
        delete("Sita Devi")
        waitFor("Beneficiary removed")
        assertTrue(stub.bens.none { it.name == "Sita Devi" })
    }

    @Test fun wrongPinAndATransferOverTheBalanceAreRefused() {
        tap("Money Transfer")
        transfer("Mohan Lal", "100", "9999")
        waitFor("Invalid PIN.")
        tap("OK")
        // 5000 is more than the 1500 balance. The PIN here is correct, so the refusal comes from
        // the balance alone and nothing is debited.
        transfer("Mohan Lal", "5000", "1234")
        waitFor("Insufficient wallet balance.")
        assertEquals(1500.0, stub.account(RAVI).balance, 0.001)
        tap("OK")
        // Fractional amounts of at least 1 are accepted.
        transfer("Mohan Lal", "10.50", "1234")
        waitFor("₹10.50 sent to Mohan Lal.")
        tap("OK")
        // beforeReply runs ahead of the stub's try block, so the thrown error leaves the request
        // with no reply from the stub, and the app reports a network error.
        stub.beforeReply = { error("network down") }
        delete("Mohan Lal")
        waitFor("Network error")
    }
}

class ReportsTest : AppTest() {
    @Test fun commissionChartMarksACharge() {
        tap("Commission")
        waitFor("Retailer Standard")
        waitFor("2.50%")
        tap("FASTag")
        // FASTag's rate is a flat charge, so the chart labels it Charge with ₹5 rather than a
        // percentage.
        waitFor("Charge")
        waitFor("₹5")
    }

    @Test fun dayBookFiguresComeFromTheStubsRecords() {
        // Adds a second Jio record for today next to the seeded one. With 100 from this recharge,
        // the ₹399.00 day total leaves 299 for the seeded record.
        runBlocking { ApiClient.service.recharge(RechargeRequest("JIO", "9123456789", 100.0, apiMpin = "1234")) }
        tap("Day Book")
        waitFor("₹399.00")
        waitFor("2 collection(s)")
        waitFor("Recharge Jio 9123456789")
        waitFor("2 today")
    }

    @Test fun earningsTotal() {
        runBlocking { ApiClient.service.recharge(RechargeRequest("JIO", "9123456789", 100.0, apiMpin = "1234")) }
        // The total is read from the API before the screen opens, so the screen is compared with
        // whatever the server reports for this month.
        val total = runBlocking { ApiClient.service.earnings().total }
        tap("Earnings")
        waitFor("Tk $total")
        // The net for this recharge is 100 − 3 earned = 97.0.
        waitFor("+ Tk 97.0")
        back()
        stub.beforeReply = { error("network down") }
        tap("Earnings")
        waitFor("Network error. Please try again.")
    }

    @Test fun complaintSubmittedAndListedAndAnEmptySubjectRefused() {
        tap("Complaints")
        waitFor("No complaints yet.")
        tap("New Complaint")
        type("Message", "Recharge not received")
        tap("Submit")
        // Nothing is stored without a subject. The stub would itself refuse an empty subject with
        // 422, so the list stays empty either way.
        assertTrue(stub.complaints.isEmpty())
        type("Subject", "Late recharge")
        tap("Submit")
        tap("OK")
        waitFor("Late recharge")
        assertEquals("Recharge not received", stub.complaints.single().message)
    }

    @Test fun kycPhotoPickedUploadedAndListed() {
        tap("KYC")
        waitFor("Pending")
        tap("Choose photo")
        val photo = Uri.parse("content://photos/aadhaar.jpg")
        // Robolectric serves these 10 bytes for the photo URI. The stub records only the byte
        // count, which is checked at the end.
        shadowOf(compose.activity.contentResolver).registerInputStream(photo, "jpeg-bytes".byteInputStream())
        // Answers the started picker intent with the photo URI, and checks that the request was a
        // GET_CONTENT.
        assertEquals(Intent.ACTION_GET_CONTENT, answerStarted(Intent().setData(photo)).action)
        waitFor("Photo selected ✓")
        type("What would you like to upload? (optional)", "Aadhaar front")
        tap("Upload")
        tap("OK")
        waitFor("Aadhaar front")
        // The stub moves a pending KYC status to submitted on the first upload.
        waitFor("Submitted")
        assertEquals(10, stub.kycDocs.single().bytes)
    }
}
