package com.business.goter.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircleOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.business.goter.data.Plan

// This file holds part of the RechargeScreen file-level declarations: a shared muted
// colour and the PlanRow composable, which draws one selectable plan card with its
// amount, validity, description and select icon.

private val Muted  = Color(0xFF64748B)

@Composable
private fun PlanRow(plan: Plan, primary: Color, onClick: () -> Unit,) {
    // The padding comes before clickable and sits outside the card's white shape, so the 8dp gap
    // between cards is spacing that does not respond to taps.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 8.dp)
            .clickable(onClick = onClick),
        shape    = RoundedCornerShape(13.dp),
        color    = Color.White,
        shadowElevation = 1.dp,
    ) {
        Row(
            modifier = Modifier.padding(13.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment     = Alignment.Top,
        ) {
            // The weight gives this column all the width the icon leaves, so long descriptions
            // wrap and the icon stays at the right edge.
            Column(modifier = Modifier.weight(1f)) {
                // amount + validity badge
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    Text(
                        text  = "₹${plan.amount}",
                        color = primary,
                        fontSize   = 16.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    // A null or blank validity drops both the spacer and the badge, so no stray
                    // 8dp gap follows the amount.
                    if (!plan.validity.isNullOrBlank()) {
                        Spacer(Modifier.width(8.dp))
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(6.dp))
                                .background(Color(0xFFEEF0F4))
                                .padding(horizontal = 7.dp, vertical = 2.dp),
                            contentAlignment = Alignment.TopStart,
                        ) {
                            // The non-null assertion only holds because of the isNullOrBlank check
                            // that guards this block.
                            Text(plan.validity!!, color = Muted, fontSize = 10.sp)
                        }
                    }
                }
                // The same rule applies here: a null or blank desc adds no text and no 3dp top
                // padding.
                if (!plan.desc.isNullOrBlank()) {
                    Text(
                        text     = plan.desc!!,
                        color    = Muted,
                        fontSize = 11.5.sp,
                        modifier = Modifier.padding(top = 3.dp),
                    )
                }
            }
            // This icon has no click handler of its own; a tap anywhere on the card runs onClick.
            Icon(
                imageVector        = Icons.Default.AddCircleOutline,
                contentDescription = "Select",
                tint               = primary,
                modifier           = Modifier.size(20.dp),
            )
        }
    }
}
