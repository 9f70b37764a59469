/*
 * Holds the state of a login awaiting OTP entry.
 */
package com.business.goter.ui

data class PendingLoginOtp(
    val token: String,
    val mobile: String,
    val masked: String?,
    val testMode: Boolean,
    val message: String?,
)
