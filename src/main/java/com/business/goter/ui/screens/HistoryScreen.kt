/*
 * Fetches the transaction history once and keeps it in local state. On every recomposition it
 * filters that list by status, by an inclusive day range and by a search text, then lists the
 * result under a summary. The filter values sit in MutableState holders created here and handed to
 * the filter item and to RangePickerDialog, which write them; their changes recompose this screen
 * and the list is filtered again. Day bounds are "yyyy-MM-dd" strings, compared as text by
 * inRange. dayStr yields such strings for days counted back from today, and the picker yields them
 * in UTC.
 */
package com.business.goter.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DateRangePicker
import androidx.compose.material3.DisplayMode
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDateRangePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.business.goter.data.ApiClient
import com.business.goter.data.Txn
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/** The account's transactions under status, date and search filters, with a summary of what is left. */
@Composable
fun HistoryScreen(onBack: () -> Unit) {
    val primary = MaterialTheme.colorScheme.primary
    // Stays empty until the fetch returns, so the screen first shows "No transactions", and keeps
    // showing it if the fetch fails.
    var list by remember { mutableStateOf<List<Txn>>(emptyList()) }
    val query = remember { mutableStateOf("") }
    // Either "all" or a status name, matched against each transaction's status without regard to
    // case.
    val filter = remember { mutableStateOf("all") }
    // The list filter below reads only fromStr and toStr; range is passed on to the filter item
    // and to the picker, which sets it to "custom".
    val range = remember { mutableStateOf("all") }
    val fromStr = remember { mutableStateOf<String?>(null) }
    val toStr = remember { mutableStateOf<String?>(null) }
    val showPicker = remember { mutableStateOf(false) }
    // Runs once each time the screen enters composition; any exception is swallowed, so a failed
    // call leaves the list as it was.
    LaunchedEffect(Unit) { try { list = ApiClient.service.history().data } catch (_: Exception) {} }

    // Trimmed so surrounding spaces do not block a match; a blank query turns the text filter off.
    val q = query.value.trim()
    // A transaction stays only if all three tests hold. The query is a case-insensitive substring
    // of the id, the number, the operator (null counts as "") or the amount printed with two
    // decimals, so an amount of 49.5 becomes "49.50" and matches "9.5".
    val shown = list.filter { t ->
        (filter.value == "all" || t.status.equals(filter.value, true)) &&
            inRange(t.created_at, fromStr.value, toStr.value) &&
            (q.isEmpty() || listOf(t.txnid, t.number, t.operator ?: "", "%.2f".format(t.amount)).any { it.contains(q, true) })
    }
    // Taken from the filtered list, so the summary follows whatever filters are active.
    val ok = shown.filter { it.status.equals("success", true) }

    BrandScaffold("Transaction History", onBack) { pad ->
        LazyColumn(Modifier.padding(pad).fillMaxSize()) {
            // Passes the total amount of the succeeded rows, the number of rows shown and the
            // number that succeeded.
            item { SalesSummaryItem(primary, ok.sumOf { it.amount }, shown.size, ok.size)(this) }
            item { HistoryFiltersItem(query, primary, filter, range, fromStr, toStr, showPicker)(this) }
            if (shown.isEmpty()) item { Text("No transactions", Modifier.padding(24.dp), color = Faint) }
            items(shown) { t ->
                Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        // Falls back to the service name when the transaction has no operator.
                        Text("${t.operator ?: t.service} · ${t.number}", color = Ink, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold)
                        Text("${t.txnid} · ${fmt(t.created_at, "MMM d, h:mm a")}", color = Faint, fontSize = 11.sp)
                    }
                    Column(horizontalAlignment = Alignment.End) {
                        Text("₹" + "%.2f".format(t.amount), color = Ink, fontWeight = FontWeight.Bold)
                        Text(t.status, color = statusColor(t.status), fontSize = 11.sp, fontWeight = FontWeight.Bold)
                    }
                }
                HorizontalDivider(color = Color(0x11000000))
            }
        }
    }
    // Drawn outside the scaffold while showPicker is true; the dialog clears the flag itself on
    // apply, cancel or dismiss.
    if (showPicker.value) RangePickerDialog(showPicker, range, fromStr, toStr)
}

/**
 * Matches without regard to case: one color for success, one for failed, and a third for any other
 * status, such as one still pending.
 */
internal fun statusColor(status: String) = when (status.lowercase()) {
    "success" -> Color(0xFF16A34A)
    "failed" -> Color(0xFFDC2626)
    else -> Color(0xFFB45309)
}

/** A "yyyy-MM-dd…" timestamp within the inclusive bounds; a null bound leaves that side open. */
internal fun inRange(at: String, from: String?, to: String?): Boolean {
    // The first ten characters of a timestamp are its day. Because "yyyy-MM-dd" is fixed-width and
    // zero-padded, text order equals calendar order. Both bounds are inclusive because the upper
    // bound is a bare day, which compares equal to that day's part of the timestamp.
    val day = at.take(10)
    return (from == null || day >= from) && (to == null || day <= (to))
}

/** The date daysAgo days before today, as "yyyy-MM-dd". */
internal fun dayStr(daysAgo: Int): String {
    // Uses the device's default time zone; adding a negative day count across DAY_OF_YEAR rolls
    // over month and year ends. daysAgo 0 gives today, and a negative value gives a future day.
    val c = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -daysAgo) }
    // Locale.US keeps the digits ASCII whatever the device locale is, so the strings compare
    // correctly against the server's timestamps.
    return SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.time)
}

/**
 * A small tile of white text on translucent white, meant for a colored header; the caller's
 * modifier, such as a row weight, sets its width.
 */
@Composable
internal fun MiniStat(modifier: Modifier, value: String, label: String) {
    Column(modifier.clip(RoundedCornerShape(12.dp)).background(Color.White.copy(alpha = 0.14f)).padding(10.dp)) {
        Text(value, color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold)
        Text(label, color = Color.White.copy(alpha = 0.75f), fontSize = 10.5.sp)
    }
}

/** The custom range of the history and wallet filters: sets range "custom" with its bounds. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun RangePickerDialog(
    show: MutableState<Boolean>, range: MutableState<String>, fromStr: MutableState<String?>, toStr: MutableState<String?>,
) {
    // Opens in text-entry mode rather than on the calendar grid.
    val state = rememberDateRangePickerState(initialDisplayMode = DisplayMode.Input)
    // The picker reports each chosen day as UTC midnight in milliseconds. Formatting in UTC gives
    // back that same day, whereas a zone west of UTC would print the day before.
    val utc = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
    DatePickerDialog(
        onDismissRequest = { show.value = false },
        confirmButton = {
            TextButton({
                // Without a start day, Apply does nothing; the button is also disabled in that
                // case.
                val start = state.selectedStartDateMillis ?: return@TextButton
                range.value = "custom"
                fromStr.value = utc.format(start)
                // With no end day chosen, the upper bound stays null, which inRange treats as
                // open.
                toStr.value = state.selectedEndDateMillis?.let { utc.format(it) }
                show.value = false
            }, enabled = state.selectedStartDateMillis != null) { Text("Apply") }
        },
        dismissButton = { TextButton({ show.value = false }) { Text("Cancel") } },
    ) { DateRangePicker(state, Modifier.weight(1f)) }
}
