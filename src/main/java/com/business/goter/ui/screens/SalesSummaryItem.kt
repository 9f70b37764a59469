/*
 * Renders one summary card for a lazy list from a fixed color, a sales amount and two counts given
 * at construction. Calling the instance with the item scope emits a gradient column holding a
 * caption, the amount in rupees and a row of three equal stats, the last derived from the two
 * counts.
 */
package com.business.goter.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class SalesSummaryItem(
    private val primary: Color,
    private val sales: Double,
    private val total: Int,
    private val success: Int
) {

    /**
     * Through with, the item scope becomes the receiver of the body, and the result is that of the
     * Column call.
     */
    @Composable
    operator fun invoke(item: LazyItemScope) = with(item) {
        // The gradient runs from a fixed color to primary, and the bottom padding is larger than
        // the other sides.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    brush = Brush.linearGradient(
                        colors = listOf(Color(0xFF1A1A2E), primary)
                    )
                )
                .padding(
                    start = 16.dp,
                    top = 16.dp,
                    end = 16.dp,
                    bottom = 20.dp
                ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "Total sales (success)",
                color = Color.White.copy(alpha = 0.72f),
                fontSize = 11.sp
            )
            // String.format uses the default locale, so 1234567.5 prints as ₹1,234,567.50 under an
            // English locale, while other locales may change the separators.
            Text(
                text = "₹${String.format("%,.2f", sales)}",
                color = Color.White,
                fontSize = 26.sp,
                fontWeight = FontWeight.Black
            )

            Spacer(Modifier.height(12.dp))

            // Each stat has weight 1f, so the three split the width left after the two 10 dp gaps
            // equally; total 10 and success 7 show 10, 7 and 3.
            Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                MiniStat(
                    modifier = Modifier.weight(1f),
                    value = total.toString(),
                    label = "Total"
                )
                MiniStat(
                    modifier = Modifier.weight(1f),
                    value = success.toString(),
                    label = "Success"
                )
                // Everything that is not a success
                MiniStat(
                    modifier = Modifier.weight(1f),
                    value = (total - success).toString(),
                    label = "Other"
                )
            }
        }
    }

}
