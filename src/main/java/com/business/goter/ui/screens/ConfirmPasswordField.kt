package com.business.goter.ui.screens

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation

// Confirm-password input of the register form; masked unless "show" is on.
internal class ConfirmPasswordField(
    private val confirm: MutableState<String>,
    private val show: MutableState<Boolean>
) : Function2<Composer?, Int?, Unit?> {
    /**
     * Both arguments come from the Compose call; the incoming changed value is not forwarded, and
     * RegBasicField receives a fixed value instead.
     */
    override operator fun invoke(composer: Composer?, changed: Int?) {
        // Masking is re-chosen from show on every call, so toggling show switches plain and masked
        // display without altering the stored confirm text.
        RegBasicField(
            value = confirmValue(confirm),
            onChange = { setConfirm(confirm, it) },
            hint = "Re-enter password",
            keyboardType = KeyboardType.Password,
            transformation =
                if (showValue(show)) VisualTransformation.None
                else PasswordVisualTransformation(),
            imeAction = ImeAction.Next,
            composer = composer,
            changed = 200112,
        )
    }
}
