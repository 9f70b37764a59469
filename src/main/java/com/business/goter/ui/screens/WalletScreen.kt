/*
 * Loads the dashboard and the ledger once on entry, then filters the ledger in memory on every
 * recomposition. The kind filter, range, date bounds and search query live in state holders passed
 * to WalletFilterItem and RangePickerDialog. This screen reads them only to compute shown. A
 * failed ledger fetch is swallowed and leaves the list empty, so the empty message shows. The
 * balance comes from the view model's dashboard and reads zero until it is present.
 */
package com.business.goter.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.business.goter.data.ApiClient
import com.business.goter.data.LedgerEntry
import com.business.goter.ui.AppViewModel

/** The balance and the wallet ledger under kind, date and search filters. */
@Composable
fun WalletScreen(vm: AppViewModel, onBack: () -> Unit, onAddMoney: () -> Unit) {
    val primary = MaterialTheme.colorScheme.primary
    var ledger by remember { mutableStateOf<List<LedgerEntry>>(emptyList()) }
    val query = remember { mutableStateOf("") }
    // "all" disables the kind test; any other value must equal an entry's type exactly.
    val filter = remember { mutableStateOf("all") }
    val range = remember { mutableStateOf("all") }
    // Both bounds start null and are passed to inRange with each entry's created_at.
    val fromStr = remember { mutableStateOf<String?>(null) }
    val toStr = remember { mutableStateOf<String?>(null) }
    val showPicker = remember { mutableStateOf(false) }
    // Runs once when the screen enters composition. loadDashboard is invoked first, then the
    // ledger is requested.
    LaunchedEffect(Unit) {
        vm.loadDashboard()
        // Any exception, including a network failure, keeps the previous ledger, which is empty at
        // first.
        try { ledger = ApiClient.service.ledger().data } catch (_: Exception) {}
    }
    // Trimmed, so a query of only spaces counts as empty and matches every entry.
    val q = query.value.trim()
    // An entry is shown only when all three tests hold. The search ignores case and looks in
    // description and ref, treating null as empty, so the query "top" matches a description
    // "Wallet Top-up".
    val shown = ledger.filter { e ->
        (filter.value == "all" || e.type == filter.value) && inRange(e.created_at, fromStr.value, toStr.value) &&
            (q.isEmpty() || (e.description ?: "").contains(q, true) || (e.ref ?: "").contains(q, true))
    }

    BrandScaffold("Wallet", onBack) { pad ->
        LazyColumn(Modifier.padding(pad).fillMaxSize()) {
            item {
                Column(Modifier.fillMaxWidth().background(Brush.linearGradient(listOf(Color(0xFF1A1A2E), primary))).padding(16.dp)) {
                    Text("Wallet balance", color = Color.White.copy(alpha = 0.72f), fontSize = 11.sp)
                    // %,.2f groups thousands in the default locale, so a balance of 1500.0 shows
                    // as ₹1,500.00 where commas group digits.
                    Text("₹" + "%,.2f".format(vm.dashboard?.balance ?: 0.0), color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Black)
                    Spacer(Modifier.height(10.dp))
                    Button(onAddMoney, shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Color.White, contentColor = primary)) { Text("Add Money") }
                }
            }
            item { WalletFilterItem(query, primary, filter, range, fromStr, toStr, showPicker) }
            // The header and filter items stay even when nothing matches, so the filters remain
            // reachable.
            if (shown.isEmpty()) item { Text("No wallet entries", Modifier.padding(24.dp), color = Faint) }
            items(shown) { e ->
                val credit = e.type == "credit"
                Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        // Falls back to the raw type when an entry has no description.
                        Text(e.description ?: e.type, color = Ink, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold)
                        Text("${fmt(e.created_at, "MMM d, h:mm a")} · Bal ₹" + "%.2f".format(e.balance), color = Muted, fontSize = 11.sp)
                    }
                    // Only the type "credit" gets a plus sign; every other type is shown as an
                    // outgoing amount.
                    Text((if (credit) "+ ₹" else "− ₹") + "%.2f".format(e.amount),
                        color = if (credit) Color(0xFF16A34A) else Color(0xFFDC2626), fontWeight = FontWeight.Bold)
                }
                HorizontalDivider(color = Color(0x11000000))
            }
        }
    }
    // Drawn outside the scaffold and shown while showPicker is true.
    if (showPicker.value) RangePickerDialog(showPicker, range, fromStr, toStr)
}
