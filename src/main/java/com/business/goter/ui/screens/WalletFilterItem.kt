/*
 * Draws a filter header for a wallet list: a search box, a row of kind chips and a row of date
 * range chips. The controls keep no state of their own. Each one writes straight into MutableState
 * objects the caller owns, and the caller reads the choices back from there. Preset date chips
 * fill fromStr and toStr together, while the custom chip only raises showPicker.
 */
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The LazyItemScope receiver means this can only be called from inside a lazy list item.
 */
@Composable
internal fun LazyItemScope.WalletFilterItem(
    query: MutableState<String>,
    primary: Color,
    filter: MutableState<String>,
    range: MutableState<String>,
    fromStr: MutableState<String?>,
    toStr: MutableState<String?>,
    showPicker: MutableState<Boolean>,
) {
    Column(
        Modifier.padding(start = 14.dp, top = 10.dp, end = 14.dp, bottom = 4.dp),
    ) {
        // query is overwritten on every keystroke, so anything reading it sees the raw, untrimmed
        // text.
        OutlinedTextField(
            value = query.value,
            onValueChange = { query.value = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("Search description, reference…", fontSize = 12.sp) },
            leadingIcon = {
                Icon(
                    Icons.Default.Search,
                    contentDescription = null,
                    tint = Faint,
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
            // filter is expected to hold "all", "credit" or "debit". A chip is highlighted when
            // its key equals filter.value, so any other value leaves no kind chip selected.
            ChoiceChip("All", filter.value == "all", primary) { filter.value = "all" }
            ChoiceChip("Credit", filter.value == "credit", primary) { filter.value = "credit" }
            ChoiceChip("Debit", filter.value == "debit", primary) { filter.value = "debit" }
        }
        Spacer(Modifier.height(8.dp))
        // Date range chips
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Any date sets both bounds to null, so no date limit remains from an earlier preset.
            ChoiceChip("Any date", range.value == "all", primary) {
                range.value = "all"
                fromStr.value = null
                toStr.value = null
            }
            ChoiceChip("Today", range.value == "today", primary) {
                range.value = "today"
                fromStr.value = dayStr(0)
                toStr.value = dayStr(0)
            }
            // Offsets 6 through 0 cover seven day offsets counting both ends, which matches the 7D
            // label. The 30D chip uses 29 through 0 the same way.
            ChoiceChip("7D", range.value == "7d", primary) {
                range.value = "7d"
                fromStr.value = dayStr(6)
                toStr.value = dayStr(0)
            }
            ChoiceChip("30D", range.value == "30d", primary) {
                range.value = "30d"
                fromStr.value = dayStr(29)
                toStr.value = dayStr(0)
            }
            // Custom leaves range, fromStr and toStr unchanged, so this chip only shows as
            // selected once something else sets range to "custom".
            ChoiceChip("Custom", range.value == "custom", primary) { showPicker.value = true }
        }
        // When toStr is null the end falls back to fromStr, so a one-day custom range reads as the
        // same value on both sides of the arrow.
        if (range.value == "custom" && fromStr.value != null) {
            Spacer(Modifier.height(6.dp))
            Text(
                "Range: ${fromStr.value} → ${toStr.value ?: fromStr.value}",
                color = Muted,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}
