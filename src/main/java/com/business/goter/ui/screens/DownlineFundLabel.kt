/*
 * Renders the label inside a downline fund button row. While busy holds true it shows a small
 * white spinner; otherwise it shows bold add or debit text with the entered amount.
 */
package com.business.goter.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.DownlineFundLabel(isAdd: Boolean, busy: MutableState<Boolean>, amount: MutableState<String>) {
    if (busy.value) {
        CircularProgressIndicator(modifier = Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
    } else {
        // A blank or whitespace-only amount shows as 0, so an empty field reads "Debit ₹0".
        val amt = amount.value.ifBlank { "0" }
        Text(if (isAdd) "Add ₹$amt" else "Debit ₹$amt", fontWeight = FontWeight.Bold)
    }
}
