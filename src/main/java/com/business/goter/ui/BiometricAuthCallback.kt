/*
 * Adapts biometric prompt results to two callbacks: success is forwarded directly, and error
 * messages are passed on only for real failures.
 */
package com.business.goter.ui

import androidx.biometric.BiometricPrompt

class BiometricAuthCallback(
    private val onSuccess: () -> Unit,
    private val onError: (String) -> Unit,
) : BiometricPrompt.AuthenticationCallback() {
    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
        onSuccess()
    }
    override fun onAuthenticationError(code: Int, msg: CharSequence) {
        // user cancel and the negative button are not reported as errors
        if (code != BiometricPrompt.ERROR_USER_CANCELED &&
            code != BiometricPrompt.ERROR_NEGATIVE_BUTTON) {
            // Other error codes, such as a lockout, reach the caller as their readable message.
            onError(msg.toString())
        }
    }
}
