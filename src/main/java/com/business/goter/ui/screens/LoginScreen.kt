/*
 * Draws the login card, whose content depends on vm.pendingLoginOtp. When an OTP is pending, only
 * the OTP entry is drawn. Otherwise it shows the credential form, with tabs for password or PIN
 * and, when allowed, a fingerprint button. The typed input stays in local state, while loading,
 * errors and the pending OTP come from the view model. Each login call takes a callback, and
 * onSuccess runs only when that callback gets true. The fingerprint path shows a BiometricPrompt
 * and, once authentication succeeds, hands onSuccess to vm.unlockWithBiometric.
 */
package com.business.goter.ui.screens

import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.business.goter.ui.AppViewModel
import com.business.goter.ui.BiometricAuthCallback

/** Password or PIN login, the OTP step the server may ask for, and the fingerprint unlock of a saved session. */
@Composable
fun LoginScreen(vm: AppViewModel, onSuccess: () -> Unit, onForgot: () -> Unit, onRegister: () -> Unit) {
    val primary = MaterialTheme.colorScheme.primary
    // The cast gives null when the context is not a FragmentActivity; the fingerprint button is
    // then hidden, since BiometricPrompt is built from that activity.
    val activity = LocalContext.current as? FragmentActivity
    // Prefilled with the saved mobile only on first composition; after that, typing owns the
    // value.
    var mobile by remember { mutableStateOf(vm.getSavedMobile()) }
    var secret by remember { mutableStateOf("") }
    var usePin by remember { mutableStateOf(false) }
    var otp by remember { mutableStateOf("") }
    var bioError by remember { mutableStateOf<String?>(null) }
    // Read on every composition; once it turns non-null, the card switches to the OTP step.
    val pendingOtp = vm.pendingLoginOtp

    Column(
        Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(lerp(primary, Color.Black, 0.45f), primary)))
            .verticalScroll(rememberScrollState()).padding(20.dp),
    ) {
        Spacer(Modifier.height(40.dp))
        Text(vm.appName, color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Bold)
        Text("Retailer login", color = Color.White.copy(alpha = 0.8f), fontSize = 13.sp)
        Spacer(Modifier.height(24.dp))
        Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp), color = Color.White) {
            Column(Modifier.padding(18.dp)) {
                (vm.loginError ?: vm.toast)?.let {
                    Banner(it, Color(0xFFFEECEC), Color(0xFFB91C1C))
                    Spacer(Modifier.height(12.dp))
                }
                if (pendingOtp != null) {
                    // The server asked for an OTP before it gives the session token.
                    Text("Enter OTP", color = Ink, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    Text(pendingOtp.message ?: "OTP sent to ${pendingOtp.masked ?: pendingOtp.mobile}", color = Muted, fontSize = 12.sp)
                    Spacer(Modifier.height(12.dp))
                    // Keeps digits only and at most six of them.
                    OutlinedTextField(otp, { otp = it.filter(Char::isDigit).take(6) }, Modifier.fillMaxWidth(),
                        label = { Text("OTP") }, singleLine = true, shape = InputShape, colors = fieldColors(primary),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword))
                    vm.otpError?.let { Text(it, color = Color(0xFFDC2626), fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp)) }
                    Spacer(Modifier.height(14.dp))
                    // Enabled for four to six digits while no request is running.
                    Button({ vm.verifyLoginOtp(otp) { if (it) onSuccess() } }, Modifier.fillMaxWidth().height(50.dp),
                        enabled = !vm.loading && otp.length >= 4, shape = RoundedCornerShape(14.dp)) { Text("Verify OTP") }
                    // Clears the local OTP and the view model's pending OTP, which brings the
                    // credential form back.
                    TextButton({ otp = ""; vm.cancelLoginOtp() }, Modifier.fillMaxWidth()) { Text("Cancel") }
                    // Ends the card's content here so the credential form is not drawn under the
                    // OTP step.
                    return@Column
                }
                Row {
                    // Switching tabs clears the secret, because the PIN filter acts only on new
                    // input and a typed password would otherwise stay in the PIN field.
                    SegTab("Password", !usePin, primary, Modifier.weight(1f)) { usePin = false; secret = ""; vm.clearLoginError() }
                    SegTab("PIN", usePin, primary, Modifier.weight(1f)) { usePin = true; secret = ""; vm.clearLoginError() }
                }
                Spacer(Modifier.height(12.dp))
                // Keeps the mobile to ten digits; any edit clears the last login error.
                OutlinedTextField(mobile, { mobile = it.filter(Char::isDigit).take(10); vm.clearLoginError() }, Modifier.fillMaxWidth(),
                    label = { Text("Mobile number") }, singleLine = true, shape = InputShape, colors = fieldColors(primary),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone))
                Spacer(Modifier.height(10.dp))
                // In PIN mode only six digits are kept; a password is taken as typed.
                OutlinedTextField(secret, { secret = (if (usePin) it.filter(Char::isDigit).take(6) else it); vm.clearLoginError() },
                    Modifier.fillMaxWidth(), label = { Text(if (usePin) "PIN" else "Password") }, singleLine = true,
                    shape = InputShape, colors = fieldColors(primary), visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = if (usePin) KeyboardType.NumberPassword else KeyboardType.Password))
                Spacer(Modifier.height(16.dp))
                Button(
                    {
                        val done: (Boolean) -> Unit = { if (it) onSuccess() }
                        if (usePin) vm.loginPin(mobile, secret, done) else vm.login(mobile, secret, done)
                    },
                    Modifier.fillMaxWidth().height(50.dp), enabled = !vm.loading && mobile.isNotBlank() && secret.isNotBlank(),
                    shape = RoundedCornerShape(14.dp),
                ) { Text(if (vm.loading) "Please wait…" else "Login", fontWeight = FontWeight.Bold) }
                // Shown only when a saved session exists, fingerprint unlock is turned on and a
                // FragmentActivity is available.
                if (vm.hasSavedSession && vm.biometricEnabled && activity != null) {
                    Spacer(Modifier.height(10.dp))
                    OutlinedButton({
                        // Clears the message from an earlier attempt before a new prompt is shown.
                        bioError = null
                        // The first lambda runs after authentication succeeds; the second receives
                        // the error message to display.
                        val callback = BiometricAuthCallback({ vm.unlockWithBiometric(onSuccess) }, { bioError = it })
                        // The main executor makes the callbacks run on the main thread, where the
                        // Compose state is written. PromptInfo.Builder requires the negative
                        // button text, and build() fails without it.
                        BiometricPrompt(activity, ContextCompat.getMainExecutor(activity), callback).authenticate(
                            BiometricPrompt.PromptInfo.Builder().setTitle("Unlock ${vm.appName}")
                                .setNegativeButtonText("Use password").build()
                        )
                    }, Modifier.fillMaxWidth().height(50.dp), enabled = !vm.loading, shape = RoundedCornerShape(14.dp)) {
                        Icon(Icons.Default.Fingerprint, null)
                        Text("  Unlock with fingerprint")
                    }
                    bioError?.let { Text(it, color = Color(0xFFDC2626), fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp)) }
                }
                Row(Modifier.fillMaxWidth().padding(top = 8.dp)) {
                    TextButton(onForgot) { Text("Forgot password?") }
                    Spacer(Modifier.weight(1f))
                    TextButton(onRegister) { Text("Create account") }
                }
            }
        }
    }
}
