/*
 * Draws the filter header for a history list: a search box, a row of status chips and a row of
 * date chips. All state lives in MutableState holders passed in by the caller, so typing or
 * tapping writes straight into those holders, and any other code that reads them sees the change.
 * Status chips set filter to a lowercase key. Date chips set range together with the fromStr and
 * toStr bounds. The Custom chip only raises showPicker, and a caption under the chips shows the
 * custom range once a start bound exists.
 */
package com.business.goter.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Search field plus status and date-range chips shown at the top of the history list.
internal class HistoryFiltersItem(private val query: MutableState<String>, private val primary: Color, private val filter: MutableState<String>, private val range: MutableState<String>, private val fromStr: MutableState<String?>, private val toStr: MutableState<String?>, private val showPicker: MutableState<Boolean>) {

    /**
     * Reading each state's value inside this composable subscribes to it, so a change to query,
     * filter, range or the bounds recomposes the header and moves the selection highlight.
     */
    @Composable
    operator fun invoke(item: LazyItemScope) {
        Column(
            modifier = Modifier.padding(start = 12.dp, top = 12.dp, end = 12.dp, bottom = 4.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Every keystroke replaces query whole; no trimming or case change happens here.
            OutlinedTextField(
                value = query.value,
                onValueChange = { q -> query.value = q },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("Search (case number, name, fee)") },
                leadingIcon = {
                    Text(
                        "🔎",
                        fontWeight = FontWeight.Black
                    )
                },
                keyboardOptions = KeyboardOptions(),
                singleLine = true,
                shape = RoundedCornerShape(12.dp)
            )
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // A chip counts as selected when filter equals its key. Exactly one of the four is
                // highlighted while filter holds one of these keys, and any other value leaves
                // none highlighted.
                ChoiceChip(
                    "All",
                    filter.value == "all",
                    primary
                ) { filter.value = "all" }
                ChoiceChip(
                    "Success",
                    filter.value == "success",
                    primary
                ) { filter.value = "success" }
                ChoiceChip(
                    "Pending",
                    filter.value == "pending",
                    primary
                ) { filter.value = "pending" }
                ChoiceChip(
                    "Failed",
                    filter.value == "failed",
                    primary
                ) { filter.value = "failed" }
            }
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Any date clears both bounds to null rather than setting them to some wide span.
                ChoiceChip(
                    "Any date",
                    range.value == "all",
                    primary
                ) {
                    range.value = "all"
                    fromStr.value = null
                    toStr.value = null
                }
                ChoiceChip(
                    "Today",
                    range.value == "today",
                    primary
                ) {
                    range.value = "today"
                    fromStr.value = dayStr(0)
                    toStr.value = dayStr(0)
                }
                // The offsets 6 and 0 counted with both ends give seven day offsets in total; 30D
                // likewise uses 29 and 0 for thirty.
                ChoiceChip(
                    "7D",
                    range.value == "7d",
                    primary
                ) {
                    range.value = "7d"
                    fromStr.value = dayStr(6)
                    toStr.value = dayStr(0)
                }
                ChoiceChip(
                    "30D",
                    range.value == "30d",
                    primary
                ) {
                    range.value = "30d"
                    fromStr.value = dayStr(29)
                    toStr.value = dayStr(0)
                }
                ChoiceChip(
                    "Custom",
                    range.value == "custom",
                    primary
                ) {
                    // Only showPicker changes here; range and the bounds keep their old values.
                    // This chip is therefore highlighted only after range is set to custom outside
                    // this class.
                    showPicker.value = true
                }
            }
            // Both conditions are required, so a custom range with no start bound yet shows no
            // caption.
            if (range.value == "custom" && fromStr.value != null) {
                Spacer(Modifier.height(6.dp))
                val from = fromStr.value
                val to = toStr.value
                // With no end bound the caption repeats the start, so a from of A and a null to
                // reads "Range: A → A".
                val end = to ?: fromStr.value
                val label = "Range: " + from + " → " + end
                Text(
                    text = label,
                    color = Muted,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
    }
}
