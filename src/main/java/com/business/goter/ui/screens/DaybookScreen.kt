/*
 * Shows a read-only day book in a single LazyColumn: a date header, two rows of summary tiles,
 * each operator's cash total and the day's transactions. The data comes from one call to
 * ApiClient.service.daybook(), which fills the remembered state holders and so triggers
 * recomposition. The loading flag starts true and keeps the empty-list notes hidden until the
 * request has finished, whether it succeeded or failed. Private helpers format amounts and times
 * and draw the tiles, section titles, notes and spinner.
 */
package com.business.goter.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.business.goter.data.ApiClient
import com.business.goter.data.DaybookEntry
import com.business.goter.data.DaybookOperator
import com.business.goter.data.DaybookSummary

private val Green = Color(0xFF16A34A)
private val Red = Color(0xFFDC2626)
private val Orange = Color(0xFFEA580C)

/**
 * Formats with two decimals and grouping separators taken from the default locale, so 1234.5
 * becomes "₹1,234.50" in a locale that groups with commas.
 */
private fun money(v: Double) =
    "₹" + "%,.2f".format(v)

@Composable
fun DaybookScreen(onBack: () -> Unit) {
    // Starts true so that, before the response arrives, the lists' empty checks fall through to
    // rendering nothing rather than showing "no data" notes.
    var loading by remember { mutableStateOf(true) }
    var date by remember { mutableStateOf("") }
    var summary by remember { mutableStateOf<DaybookSummary?>(null) }
    var operators by remember { mutableStateOf<List<DaybookOperator>>(emptyList()) }
    var entries by remember { mutableStateOf<List<DaybookEntry>>(emptyList()) }
    var error by remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, so the fetch runs once when the screen enters composition, not on
    // recomposition. A failure leaves the empty defaults in place and shows its error.
    LaunchedEffect(Unit) {
        try {
            val r = ApiClient.service.daybook()
            // A null date is stored as an empty string, so the header then reads "From Tally · "
            // with nothing after it.
            date = r.date ?: ""; summary = r.summary; operators = r.operators; entries = r.entries
        } catch (_: Exception) {
            // The caught exception is discarded, so every failure shows this same message.
            error = "Network error. Please try again."
        } finally {
            loading = false
        }
    }

    // The scaffold's padding is applied before the other modifiers, so the grey background and the
    // list both sit inside it.
    BrandScaffold("Day Book", onBack = onBack) { pad ->
        LazyColumn(
            Modifier.padding(pad).fillMaxSize().background(Color(0xFFF4F6F9))
        ) {
            // Date + note
            item {
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text("From Tally · $date", color = Faint, fontSize = 12.sp)
                    Spacer(Modifier.weight(1f))
                    Text("Read-only", color = Faint, fontSize = 10.5.sp)
                }
            }
            // The spinner and the error note are separate list items below the header, and both
            // disappear once their state changes.
            if (loading) item { LoadingNote() }
            error?.let { item { EmptyNote(it) } }

            // Summary tiles
            summary?.let { s ->
                item {
                    Row(Modifier.padding(horizontal = 16.dp), Arrangement.spacedBy(10.dp)) {
                        StatTile(Modifier.weight(1f), "Orders today", "${s.ordersToday}", Ink)
                        // Each tile is weighted 1f, so the three tiles in a row split its width
                        // equally.
                        StatTile(Modifier.weight(1f), "Cash", money(s.cashCollected), Green)
                        StatTile(Modifier.weight(1f), "Dispatch", "${s.dispatchPending}", Orange)
                    }
                    Spacer(Modifier.height(8.dp))
                    Row(Modifier.padding(horizontal = 16.dp), Arrangement.spacedBy(10.dp)) {
                        StatTile(Modifier.weight(1f), "Pending orders", "${s.pendingOrders}", Ink)
                        StatTile(Modifier.weight(1f), "Receivable", money(s.receivable), Red)
                        StatTile(Modifier.weight(1f), "Payable", money(s.payable), Green)
                    }
                }
            }

            item { SectionTitle("Operators", "today's cash") }
            // While loading, the else branch runs with an empty list and draws nothing. After a
            // failed fetch, loading is false and the list is empty, so this note appears alongside
            // the error.
            if (!loading && operators.isEmpty()) item {
                EmptyNote("No cash collected by operators today.")
            } else items(operators) { o ->
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 5.dp)
                        .clip(RoundedCornerShape(14.dp)).background(Color.White).padding(14.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(o.name, color = Ink, fontWeight = FontWeight.Bold, fontSize = 13.5.sp)
                        Text("${o.collections} collection(s)", color = Faint, fontSize = 11.sp)
                    }
                    Text(money(o.total), color = Ink, fontWeight = FontWeight.Bold)
                }
            }

            // The count is taken from the current list, so it shows 0 while loading or after an
            // error.
            item { SectionTitle("Transactions", "${entries.size} today") }
            if (!loading && entries.isEmpty()) item {
                EmptyNote("No entries today.")
            } else {
                items(entries) { e ->
                    Column(
                        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 5.dp)
                            .clip(RoundedCornerShape(14.dp)).background(Color.White).padding(14.dp, 12.dp, 14.dp, 12.dp)
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                // A missing description falls back to "Voucher", and a missing
                                // type falls back to a dash before uppercasing.
                                Text(e.description ?: "Voucher", color = Ink,
                                    fontWeight = FontWeight.Bold, fontSize = 13.5.sp)
                                Text(
                                    "${(e.type ?: "—").uppercase()} · ${timeOf(e.at)}",
                                    color = Faint, fontSize = 10.sp
                                )
                            }
                            Text(money(e.amount), color = Ink, fontWeight = FontWeight.Bold, fontSize = 15.sp)
                        }
                    }
                    // This empty Text, with a fixed 10dp height, adds a gap after each transaction
                    // card in addition to the card's own vertical padding.
                    Text(
                        "", modifier = Modifier.height(10.dp)
                    )
                }
                // The bottom spacer is added only in the non-empty branch, which also runs while
                // loading.
                item { Spacer(Modifier.height(18.dp)) }
            }
        }
    }
}

/**
 * For a value shaped like yyyy-MM-ddTHH:mm:ss, characters 11 to 15 give HH:mm. Null or anything
 * shorter than 16 characters yields "-". Longer strings are cut without any checking, so a non-ISO
 * value shows whatever characters sit at those positions.
 */
private fun timeOf(iso: String?): String =
    if (iso != null && iso.length >= 16) iso.substring(11, 16) else "-"

@Composable
private fun StatTile(modifier: Modifier, label: String, value: String, color: Color) {
    Card(
        modifier = modifier,
        colors = CardDefaults.cardColors(containerColor = Color.White)
    ) {
        Column(Modifier.padding(14.dp)) {
            Text(label.uppercase(), color = Faint, fontSize = 10.5.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(4.dp))
            Text(value, color = color, fontWeight = FontWeight.ExtraBold, fontSize = 18.sp)
        }
    }
}

@Composable
private fun SectionTitle(title: String, sub: String) {
    Row(
        Modifier.fillMaxWidth().padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(title, color = Ink, fontSize = 13.5.sp, fontWeight = FontWeight.ExtraBold)
        Spacer(Modifier.width(8.dp))
        Text(sub, color = Faint, fontSize = 11.sp)
    }
}

@Composable
private fun EmptyNote(msg: String) {
    Text(
        msg, modifier = Modifier.fillMaxWidth().padding(24.dp),
        color = Faint, fontSize = 12.5.sp, textAlign = TextAlign.Center
    )
}

@Composable
private fun LoadingNote() {
    Row(Modifier.fillMaxWidth().padding(24.dp), Arrangement.Center, Alignment.CenterVertically) {
        CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
        Spacer(Modifier.width(8.dp))
        Text("Loading day book…", color = Faint, fontSize = 12.5.sp)
    }
}
