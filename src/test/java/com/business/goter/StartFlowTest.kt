package com.business.goter

import org.junit.Test

class LoginFlowTest : AppTest(loginAs = null) {
    @Test fun passwordLoginReachesHome() {
        waitFor("Retailer login")
        type("Mobile number", RAVI)
        type("Password", "secret123")
        tap("Login")
        waitFor("Wallet balance")
        waitFor("₹1,500.00")
    }
}
