/*
 * Loads the rider's earnings once and shows a month-total card above a scrolling list with one row
 * per order. The fetch fills three remembered state values (list, total, error), and each
 * assignment triggers recomposition of the card and list. Rows are built by RowLine, and
 * completion times are reformatted by fmt.
 */
package com.business.goter.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.business.goter.data.ApiClient
import java.text.SimpleDateFormat
import java.util.Locale
import com.business.goter.data.Earning

@Composable
fun EarningsScreen(onBack: () -> Unit) {
    var list by remember { mutableStateOf<List<Earning>>(emptyList()) }
    var total by remember { mutableStateOf(0.0) }
    var error by remember { mutableStateOf<String?>(null) }
    // The Unit key runs the fetch once when the screen enters composition, not on each
    // recomposition, and leaving the screen cancels it.
    LaunchedEffect(Unit) {
        // A failed fetch keeps the empty list and shows its error in place of the empty row.
        try { val r = ApiClient.service.earnings(); list = r.data; total = r.total } catch (e: Exception) { error = "Network error. Please try again." }
    }
    BrandScaffold("My Earnings", onBack) { pad ->
        Column(Modifier.padding(pad).fillMaxSize()) {
            Surface(Modifier.fillMaxWidth().padding(12.dp), color = MaterialTheme.colorScheme.primary, shape = MaterialTheme.shapes.medium) {
                Column(Modifier.padding(20.dp)) {
                    Text("Total Collected This Month", color = SoftWhite, fontSize = 12.sp)
                    // The total is printed through Double's default text form, so a total of 1500
                    // shows as "Tk 1500.0".
                    Text("Tk ${total}", color = SoftWhite, fontSize = 28.sp, fontWeight = FontWeight.Black)
                }
            }
            LazyColumn(Modifier.fillMaxSize()) {
                // This row appears only while the list is empty, including before the fetch
                // returns. It shows the error text if there is one and the "Nothing here yet"
                // placeholder otherwise.
                if (list.isEmpty()) item { error?.let { Text(it, Modifier.padding(16.dp), color = Color(0xFFDC2626)) } ?: Empty() }
                // The order number is the title and the formatted completion time is the subtitle,
                // or a dash when it is null. The gross-minus-commission text goes into the date
                // slot, so it shows as RowLine's third, grey line.
                items(list) { e -> RowLine(e.order_no, "${e.completed_at?.let { fmt(it, "MMM d, h:mm a") } ?: "—"}", MaterialTheme.colorScheme.onBackground, "+ Tk ${e.net}", "${e.gross} − ${e.commission}") }
            }
        }
    }
}

@Composable
private fun RowLine(title: String, sub: String, subColor: Color, amount: String, date: String, amountColor: Color = Color(0xFF0F172A)) {
    // The text column's weight(1f) takes all remaining width, which pins the amount to the right
    // edge.
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, fontSize = 13.sp, fontWeight = FontWeight.Medium, maxLines = 2)
            Text(sub, color = subColor, fontSize = 11.sp)
            Text(date, color = Color(0xFF94A3B8), fontSize = 11.sp)
        }
        Text(amount, color = amountColor, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }
    HorizontalDivider(color = Color(0x11000000))
}

@Composable
private fun Empty() { Box(Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) { Text("Nothing here yet", color = Color(0xFF94A3B8)) } }

private val SoftWhite = Color(0xFFF1F5FF)

/** A server timestamp ("yyyy-MM-ddTHH:mm:ss") in the given pattern; text that does not parse is shown as is. */
internal fun fmt(iso: String, pattern: String): String = try {
    // Spaces become 'T' and anything past 19 characters, such as fractional seconds or a zone
    // suffix, is dropped to fit the pattern. Parsing and formatting both use the default time
    // zone, so the clock time is not shifted.
    val at = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).parse(iso.replace(' ', 'T').take(19))
    SimpleDateFormat(pattern, Locale.getDefault()).format(at!!)
} catch (_: Exception) { iso }
