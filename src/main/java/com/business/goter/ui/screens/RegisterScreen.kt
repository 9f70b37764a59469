/*
 * Collects the registration form in remembered state holders, one per field, and hands them all to
 * submit when Register is pressed. submit validates locally first and calls vm.register only when
 * the form passes. Its callback then picks one of three outcomes: onDone for an immediate login,
 * doneMsg for a registration awaiting activation, or error for a failure. A non-empty doneMsg
 * raises a dialog whose only exit clears it and calls onBack. The show flag masks the password
 * field, is toggled by the checkbox and is passed to the confirm field.
 */
package com.business.goter.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.business.goter.ui.AppViewModel

/** Self-registration: logged in at once when the server gives a token, else waiting for activation. */
@Composable
fun RegisterScreen(model: AppViewModel, onBack: () -> Unit, onDone: () -> Unit) {
    // Each field is a MutableState rather than a delegated var because submit and the helper
    // fields write to the same holders by reference.
    val name = remember { mutableStateOf("") }
    val mobile = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val pass = remember { mutableStateOf("") }
    val confirm = remember { mutableStateOf("") }
    val show = remember { mutableStateOf(false) }
    val ref = remember { mutableStateOf("") }
    // Empty means no error. submit overwrites it on every press, so a stale message clears as soon
    // as the form passes validation.
    val error = remember { mutableStateOf("") }
    // Non-empty only after a registration that did not log in. It also serves as the dialog's
    // visibility flag.
    val doneMsg = remember { mutableStateOf("") }

    BrandScaffold("Create account", onBack) { pad ->
        Column(Modifier.padding(pad).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
            FieldLabel("Full name")
            RegBasicField(name.value, { name.value = it }, "Your name", KeyboardType.Text, imeAction = ImeAction.Next)
            FieldLabel("Mobile number")
            // Keeps only digits and caps them at ten. Pasting "(12) 3456-78901" gives the digits
            // "12345678901", which are cut to "1234567890".
            RegBasicField(mobile.value, { mobile.value = it.filter(Char::isDigit).take(10) }, "10-digit mobile",
                KeyboardType.Phone, imeAction = ImeAction.Next)
            FieldLabel("Email (optional)")
            // Trimmed on every keystroke, so a space typed at either end is dropped at once, while
            // inner spaces stay.
            RegBasicField(email.value, { email.value = it.trim() }, "you@example.com", KeyboardType.Email,
                imeAction = ImeAction.Next)
            FieldLabel("Password")
            RegBasicField(pass.value, { pass.value = it }, "Password", KeyboardType.Password,
                if (show.value) VisualTransformation.None else PasswordVisualTransformation(), ImeAction.Next)
            FieldLabel("Confirm password")
            ConfirmPasswordField(confirm, show)()
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(show.value, { show.value = it })
                Text("Show password", color = Muted, fontSize = 13.sp)
            }
            FieldLabel("Referrer (optional)")
            ReferrerField(model, onDone, ref, error, name, mobile, email, pass, confirm, doneMsg)()
            // The message row appears only after submit or the register callback has set a
            // message.
            if (error.value.isNotEmpty()) {
                Text(error.value, color = Color(0xFFDC2626), fontSize = 12.5.sp, modifier = Modifier.padding(top = 8.dp))
            }
            Spacer(Modifier.height(16.dp))
            // Disabled while model.loading is true, so a second press cannot start another
            // register call while the first one runs.
            Button(
                { submit(model, error, name, mobile, email, pass, confirm, ref, onDone, doneMsg) },
                Modifier.fillMaxWidth().height(50.dp), enabled = !model.loading, shape = RoundedCornerShape(14.dp),
            ) { Text(if (model.loading) "Please wait…" else "Register", fontWeight = FontWeight.Bold) }
        }
    }

    // onDismissRequest does nothing, so tapping outside or pressing back leaves the dialog open.
    // Only its button clears doneMsg and returns to login.
    if (doneMsg.value.isNotEmpty()) {
        AlertDialog(
            onDismissRequest = {},
            title = { Text("Registered") },
            text = { Text(doneMsg.value) },
            confirmButton = { TextButton({ doneMsg.value = ""; onBack() }) { Text("Back to login") } },
        )
    }
}

/** One text field of the register form. */
@Composable
internal fun RegBasicField(
    value: String,
    onChange: (String) -> Unit,
    hint: String,
    keyboardType: KeyboardType,
    transformation: VisualTransformation = VisualTransformation.None,
    imeAction: ImeAction,
    onDone: () -> Unit = {},
) {
    // Only the IME Done action is wired to onDone; for Next, the default focus move applies.
    OutlinedTextField(
        value, onChange, Modifier.fillMaxWidth().padding(bottom = 10.dp),
        placeholder = { Text(hint, color = Faint) }, singleLine = true, visualTransformation = transformation,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType, imeAction = imeAction),
        keyboardActions = KeyboardActions(onDone = { onDone() }), shape = InputShape,
        colors = fieldColors(MaterialTheme.colorScheme.primary),
    )
}

/** Checks the form, then registers: logged in goes on through onEnter, waiting shows doneMsg, a failure error. */
internal fun submit(
    vm: AppViewModel,
    error: MutableState<String>,
    name: MutableState<String>,
    mobile: MutableState<String>,
    email: MutableState<String>,
    pass: MutableState<String>,
    confirm: MutableState<String>,
    ref: MutableState<String>,
    onEnter: () -> Unit,
    doneMsg: MutableState<String>,
) {
    // The checks run in order and the first match wins. With a blank name and mismatched
    // passwords, only the required-fields message shows. The password is tested with isEmpty, so
    // an all-spaces password passes while an all-spaces name does not.
    error.value = when {
        name.value.isBlank() || mobile.value.isBlank() || pass.value.isEmpty() -> "Name, mobile and password are required."
        confirm.value != pass.value -> "Passwords do not match."
        else -> ""
    }
    // Returning here means invalid input never reaches vm.register, so no request is made.
    if (error.value.isNotEmpty()) return
    // Email and referrer are sent as they stand, even when empty.
    vm.register(name.value, mobile.value, email.value, pass.value, ref.value) { loggedIn, registered, msg ->
        when {
            // loggedIn takes precedence when both flags are true.
            loggedIn -> onEnter()
            registered -> doneMsg.value = msg
            else -> error.value = msg
        }
    }
}
