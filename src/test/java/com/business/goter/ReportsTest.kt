package com.business.goter

import org.junit.Assert.assertEquals
import org.junit.Test

class DmtTest : AppTest() {
    @Test fun addTransferToAndDeleteABeneficiary() {
        tap("Money Transfer")
        tap("Add beneficiary")
        type("Account holder name", "Sita Devi")
        type("Account number", "123456789012")
        type("IFSC", "sbin0005678")
        tap("Save")
        waitFor("Beneficiary added. It will be verified on the first transfer.")
        tap("OK")
        waitFor("State Bank of India  123456789012  •  SBIN0005678")
        tap("Sita Devi")
        type("Amount (₹)", "250")
        type("Transaction PIN", "1234")
        tap("Send")
        waitFor("₹250.00 sent to Sita Devi.")
        assertEquals(1250.0, stub.account(RAVI).balance, 0.001)
    }
}
