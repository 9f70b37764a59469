/*
 * Renders the header of a lazy list: a search field and three status chips that read and write two
 * MutableState<String> values supplied by the caller. The instance serves as lazy item content, so
 * Compose calls invoke and recomposes it whenever query or statusFilter changes. No filtering
 * happens here; the two states carry the user's choices to whatever code reads them, and primary
 * is passed to every chip.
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Search field and status filter chips shown at the top of the downline list. */
internal class DownlineFilterItem(
    private val query: MutableState<String>,
    private val primary: Color,
    private val statusFilter: MutableState<String>
) : @Composable (LazyItemScope) -> Unit {

    @Composable
    override fun invoke(item: LazyItemScope) {
        return Column(
            modifier        = Modifier.padding(horizontal = 12.dp, vertical = 8.dp)
        ) {
            // The field is controlled: it displays query.value and each edit overwrites it, so a
            // value set elsewhere, such as clearing it to "", also shows here.
            OutlinedTextField(
                value         = query.value,
                onValueChange = { newValue -> query.value = newValue },
                modifier      = Modifier.fillMaxWidth(),
                placeholder   = { Text("Search by name, code or city", color = Color(0xFF9CA3AF)) },
                leadingIcon   = { Icon(Icons.Default.Search, null, tint = Color(0xFF9CA3AF)) },
                singleLine    = true,
                shape         = RoundedCornerShape(12.dp)
            )
            Spacer(Modifier.height(8.dp))
            Row (
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // A chip is passed true when statusFilter equals its lowercase key, and tapping it
                // stores that key. With "active" stored, only Active gets true; a value outside
                // the three keys gives all three false.
                ChoiceChip("All", statusFilter.value == "all", primary) {
                    statusFilter.value = "all"
                }
                ChoiceChip("Active", statusFilter.value == "active", primary) {
                    statusFilter.value = "active"
                }
                ChoiceChip("Inactive", statusFilter.value == "inactive", primary) {
                    statusFilter.value = "inactive"
                }
            }
        }
    }
}
