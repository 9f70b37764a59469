/*
 * Renders the label for the activate/deactivate button row. While busy is true it shows a small
 * white spinner; otherwise it shows bold text naming the action opposite to the member's current
 * flag, so an active member reads "Deactivate".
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
import com.business.goter.data.Member

@Composable
internal fun RowScope.DownlineToggleLabel(m: Member, busy: MutableState<Boolean>) {
    if (busy.value) {
        CircularProgressIndicator(modifier = Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
    } else {
        Text(if (m.active) "Deactivate" else "Activate", fontWeight = FontWeight.Bold)
    }
}
