package com.business.goter.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal val Ink = Color(0xFF141A2E)
internal val Muted = Color(0xFF64748B)
internal val Faint = Color(0xFF94A3B8)
private val Line = Color(0xFFE9EDF3)

// step and primary are part of the signature but not drawn
@Composable private fun StepHead(step: Int, title: String, primary: Color) {
    Text(title, color = Ink, fontSize = 14.5.sp, fontWeight = FontWeight.Bold)
}

/**
 * Fields keep a white fill whether focused or not; only the border changes, from Line to primary
 * on focus.
 */
@Composable private fun fieldColors(primary: Color) = OutlinedTextFieldDefaults.colors(
    focusedContainerColor = Color.White, unfocusedContainerColor = Color.White,
    focusedBorderColor = primary, unfocusedBorderColor = Line,
)

@Composable fun FieldLabel(t: String) {
    Text(t, Modifier.padding(bottom = 6.dp), color = Muted, fontSize = 11.5.sp, fontWeight = FontWeight.SemiBold)
}

@Composable private fun SegTab(text: String, active: Boolean, primary: Color, modifier: Modifier, onClick: () -> Unit) {
    // Clip comes before background so the white fill of the active tab takes the rounded corners,
    // and before clickable so the ripple stays inside them. Padding is applied last, so the whole
    // padded box responds to taps.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(9.dp))
            .background(if (active) Color.White else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(vertical = 9.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = if (active) primary else Faint, fontSize = 13.sp, fontWeight = if (active) FontWeight.Bold else FontWeight.Medium)
    }
}
