package com.business.goter.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * All state is owned by the caller and written directly here. The string keys set below must match
 * whatever reads `filter` and `range`.
 */
@Composable
internal fun LazyItemScope.WalletFilterItem(
    query: MutableState<String>,
    primary: Long,
    filter: MutableState<String>,
    range: MutableState<String>,
    fromStr: MutableState<String?>,
    toStr: MutableState<String?>,
    showPicker: MutableState<Boolean>,
) {
    Column(
        Modifier.padding(start = 14.dp, top = 10.dp, end = 14.dp, bottom = 4.dp),
    ) {
        OutlinedTextField(
            value = query.value,
            onValueChange = { query.value = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("Search description, reference…", fontSize = 12.sp) },
            leadingIcon = {
                Icon(
                    Icons.Default.Search,
                    contentDescription = null,
                    tint = WHint,
                    modifier = Modifier.size(16.dp),
                )
            },
            keyboardOptions = KeyboardOptions(),
            singleLine = true,
            shape = RoundedCornerShape(12.dp),
        )
        Spacer(Modifier.height(8.dp))
        // Kind filter chips
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            WChip("All", filter.value == "all", primary) { filter.value = "all" }
            WChip("Credit", filter.value == "credit", primary) { filter.value = "credit" }
            WChip("Debit", filter.value == "debit", primary) { filter.value = "debit" }
        }
        Spacer(Modifier.height(8.dp))
        // Date range chips
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Both bounds go back to null, so "Any date" carries no from/to values.
            WChip("Any date", range.value == "all", primary) {
                range.value = "all"
                fromStr.value = null
                toStr.value = null
            }
            WChip("Today", range.value == "today", primary) {
                range.value = "today"
                fromStr.value = wDayStr(0)
                toStr.value = wDayStr(0)
            }
            // The offsets 6 through 0 give seven values when both ends count, and 29 through 0
            // give thirty.
            WChip("7D", range.value == "7d", primary) {
                range.value = "7d"
                fromStr.value = wDayStr(6)
                toStr.value = wDayStr(0)
            }
            WChip("30D", range.value == "30d", primary) {
                range.value = "30d"
                fromStr.value = wDayStr(29)
                toStr.value = wDayStr(0)
            }
            // This chip only opens the picker. It leaves `range`, `fromStr` and `toStr` unchanged,
            // so it shows as selected only once something else sets `range` to "custom".
            WChip("Custom", range.value == "custom", primary) { showPicker.value = true }
        }
        // The caption needs a start bound. A null `toStr` falls back to `fromStr`, so it reads as
        // a single day.
        if (range.value == "custom" && fromStr.value != null) {
            Spacer(Modifier.height(6.dp))
            Text(
                "Range: ${fromStr.value} → ${toStr.value ?: fromStr.value}",
                color = WMuted,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}
