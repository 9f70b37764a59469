/*
 * Builds the shared frame for app screens: a Material 3 Scaffold whose top bar is a gradient strip
 * holding a back button, a white title and optional trailing actions, over a fixed light
 * background. The caller's content lambda receives the Scaffold's padding so it can sit below the
 * bar.
 */
package com.business.goter.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * onBack runs when the arrow is tapped, and actions defaults to an empty lambda, so screens
 * without toolbar buttons can omit it.
 */
@Composable
fun BrandScaffold(
    title: String,
    onBack: () -> Unit,
    actions: @Composable RowScope.() -> Unit = {},
    content: @Composable (PaddingValues) -> Unit
) {
    val accent = MaterialTheme.colorScheme.primary
    // A lerp fraction of 0.45f moves the accent 45% toward black, so the gradient runs from a
    // darkened accent at the top to the pure accent at the bottom.
    val topBrush = Brush.verticalGradient(listOf(lerp(accent, Color.Black, 0.45f), accent))

    // The content lambda is passed through unchanged, so callers must apply the PaddingValues or
    // draw under the 56dp bar.
    Scaffold(
        topBar = {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(topBrush)
                    .height(56.dp)
                    .padding(start = 4.dp, end = 12.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                IconButton(onClick = onBack) {
                    // AutoMirrored flips the arrow in right-to-left layouts, and "Back" is the
                    // accessibility description.
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = Color.White)
                }
                Text(
                    title,
                    color = Color.White,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Medium
                )
                // The weighted spacer absorbs leftover width, pushing actions to the end edge.
                Spacer(Modifier.weight(1f))
                actions()
            }
        },
        containerColor = Color(0xFFF4F6FB),
        content = content
    )
}
