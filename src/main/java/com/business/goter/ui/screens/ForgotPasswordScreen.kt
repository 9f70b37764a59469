/*
 * Runs the password reset in two steps keyed on token. While token is null the screen asks for a
 * mobile or email and calls model.forgotSend. Once the server returns success with a token, it
 * switches to OTP and new-password fields that go to model.forgotReset. Resend reuses the same
 * token through model.forgotResend and only updates info or error. A successful reset puts the
 * server message in done, which raises a dialog whose button leads back to login.
 */
package com.business.goter.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.business.goter.ui.AppViewModel

/** Forgot password: an OTP to the mobile or email, then the OTP and a new password. */
@Composable
fun ForgotPasswordScreen(model: AppViewModel, onBack: () -> Unit, onBackToLogin: () -> Unit) {
    val primary = MaterialTheme.colorScheme.primary
    var identifier by remember { mutableStateOf("") }
    // Once set, it is never cleared, so the screen stays on the OTP step until it is left.
    var token by remember { mutableStateOf<String?>(null) }
    var otp by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // info holds the server's text after a send or resend; error is cleared by any edit to a
    // field.
    var info by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var done by remember { mutableStateOf<String?>(null) }

    BrandScaffold("Forgot password", onBack) { pad ->
        Column(Modifier.padding(pad).fillMaxSize().padding(16.dp)) {
            // A local copy lets the delegated var be smart-cast to non-null in the branches below.
            val t = token
            if (t == null) {
                OutlinedTextField(identifier, { identifier = it; error = null }, Modifier.fillMaxWidth(), singleLine = true,
                    label = { Text("Registered mobile or email") },
                    shape = InputShape, colors = fieldColors(primary))
            } else {
                info?.let { Text(it, color = Muted, fontSize = 12.5.sp, modifier = Modifier.padding(bottom = 10.dp)) }
                // Digits only, capped at 6; no minimum is enforced, since the button just needs a
                // non-empty OTP.
                OutlinedTextField(otp, { otp = it.filter(Char::isDigit).take(6); error = null }, Modifier.fillMaxWidth(),
                    label = { Text("OTP") },
                    singleLine = true, shape = InputShape, colors = fieldColors(primary),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword))
                Spacer(Modifier.height(10.dp))
                OutlinedTextField(password, { password = it; error = null }, Modifier.fillMaxWidth(), singleLine = true,
                    label = { Text("New password") },
                    shape = InputShape, colors = fieldColors(primary), visualTransformation = PasswordVisualTransformation())
            }
            // Shown under whichever step is active.
            error?.let { Text(it, color = Color(0xFFDC2626), fontSize = 12.5.sp, modifier = Modifier.padding(top = 8.dp)) }
            Spacer(Modifier.height(16.dp))
            Button(
                {
                    // A send that reports success but returns no token is treated as a failure; a
                    // null message becomes "Failed".
                    if (t == null) model.forgotSend(identifier) { r ->
                        if (r.success && r.token != null) { token = r.token; info = r.message } else error = r.message ?: "Failed"
                    } else model.forgotReset(t, otp, password) { ok, msg -> if (ok) done = msg else error = msg }
                },
                Modifier.fillMaxWidth().height(50.dp), shape = RoundedCornerShape(14.dp),
                enabled = !model.loading && (if (t == null) identifier.isNotBlank() else otp.isNotEmpty() && password.isNotEmpty()),
            ) { Text(if (t == null) "Send OTP" else "Reset password", fontWeight = FontWeight.Bold) }
            if (t != null) {
                // Resend keeps the current token and shows the outcome in info or error without
                // changing step.
                TextButton({ model.forgotResend(t) { ok, msg -> if (ok) info = msg else error = msg } },
                    Modifier.fillMaxWidth(), enabled = !model.loading) { Text("Resend OTP") }
            }
        }
    }

    // The empty onDismissRequest keeps the dialog open on back presses and outside taps; only its
    // button clears done and calls onBackToLogin.
    done?.let { msg ->
        AlertDialog(
            onDismissRequest = {},
            title = { Text("Password reset") },
            text = { Text(msg) },
            confirmButton = { TextButton({ done = null; onBackToLogin() }) { Text("Back to login") } },
        )
    }
}
