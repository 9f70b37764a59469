/*
 * Draws the register form's re-enter-password input when the object is invoked, binding a
 * RegBasicField to the shared confirm state. Whether the text is masked follows the shared show
 * flag.
 */
package com.business.goter.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation

// Confirm-password input of the register form; masked unless "show" is on.
internal class ConfirmPasswordField(
    private val confirm: MutableState<String>,
    private val show: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        // The transformation is chosen again on each recomposition, so flipping show elsewhere
        // unmasks this field as well. The keyboard offers Next here, not Done.
        RegBasicField(
            value = confirm.value,
            onChange = { confirm.value = it },
            hint = "Re-enter password",
            keyboardType = KeyboardType.Password,
            transformation =
                if (show.value) VisualTransformation.None
                else PasswordVisualTransformation(),
            imeAction = ImeAction.Next,
        )
    }
}
