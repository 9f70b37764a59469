/*
 * Draws the register form's referrer-mobile input and submits the whole form from the keyboard's
 * Done action. It holds the same MutableState objects the other fields write. That lets submit
 * read every current value, set error or doneMsg, and receive onEnter.
 */
package com.business.goter.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import com.business.goter.ui.AppViewModel

// Referrer mobile input of the register form; "Done" submits the form.
internal class ReferrerField(
    private val vm: AppViewModel,
    private val onEnter: () -> Unit,
    private val ref: MutableState<String>,
    private val error: MutableState<String>,
    private val name: MutableState<String>,
    private val mobile: MutableState<String>,
    private val email: MutableState<String>,
    private val pass: MutableState<String>,
    private val confirm: MutableState<String>,
    private val doneMsg: MutableState<String>
) {
    @Composable
    operator fun invoke() {
        // Filter example: typing "98-765 43210 1" keeps the digits 98765432101, which are then cut
        // to 9876543210. Pasted text is trimmed the same way.
        RegBasicField(
            value = ref.value,
            // Keep digits only, at most 10 of them
            onChange = { ref.value = it.filter { it.isDigit() }.take(n = 10) },
            hint = "Referrer's mobile",
            keyboardType = KeyboardType.Phone,
            imeAction = ImeAction.Done,
            onDone =
                fun () {
                    // Every field's state is passed as it stands when Done is pressed, and this
                    // field checks nothing itself before calling submit.
                    submit(
                        vm = vm,
                        error = error,
                        name = name,
                        mobile = mobile,
                        email = email,
                        pass = pass,
                        confirm = confirm,
                        ref = ref,
                        onEnter = onEnter,
                        doneMsg = doneMsg,
                    )
                },
        )
    }
}
