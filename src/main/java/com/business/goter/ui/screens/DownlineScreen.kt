/*
 * Lists the account's downline members with a status filter and a text search, and drives two
 * dialogs: one adds or debits funds for a member behind a PIN, the other flips a member's active
 * flag. The list and stats load once from ApiClient.service.downline(). All screen state lives in
 * MutableState holders that are passed by reference to downlineFundMove and downlineToggleMember.
 * patchMember rewrites one member and recomputes the active count and total balance from the list.
 * A single busy flag disables both dialogs' buttons and blocks their dismissal while a request
 * runs.
 */
package com.business.goter.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.business.goter.data.ApiClient
import com.business.goter.data.DownlineStats
import com.business.goter.data.Member
import com.business.goter.ui.AppViewModel
import kotlinx.coroutines.launch

/**
 * Internal so other screens in the module can reuse the same active-status green.
 */
internal val ActiveGreen = Color(0xFF16A34A)

/** The members registered under this account: funds in and out with the PIN, activate or deactivate. */
@Composable
fun DownlineScreen(vm: AppViewModel, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val primary = MaterialTheme.colorScheme.primary
    // Holds the full list; filtering produces shown on each recomposition and never mutates this.
    val members = remember { mutableStateOf<List<Member>>(emptyList()) }
    val stats = remember { mutableStateOf<DownlineStats?>(null) }
    val query = remember { mutableStateOf("") }
    // Compared as m.active == (filter == "active"), so "all" keeps everyone, "active" keeps active
    // members, and any other value, such as "inactive", keeps only inactive ones.
    val statusFilter = remember { mutableStateOf("all") }
    // A non-null value opens the fund dialog for that member, and isAdd picks add or debit.
    val fundMember = remember { mutableStateOf<Member?>(null) }
    val isAdd = remember { mutableStateOf(true) }
    val amount = remember { mutableStateOf("") }
    val pin = remember { mutableStateOf("") }
    val note = remember { mutableStateOf("") }
    // A non-null value opens the activate/deactivate dialog.
    val toggleMember = remember { mutableStateOf<Member?>(null) }
    val err = remember { mutableStateOf("") }
    // Shared by both dialogs, so one in-flight request locks the buttons and dismissal of
    // whichever dialog is open.
    val busy = remember { mutableStateOf(false) }
    // Any non-empty text raises the OK dialog at the end of the screen.
    val toast = remember { mutableStateOf("") }
    LaunchedEffect(Unit) {
        // On failure the list stays empty and stats stays null, so only "No members" shows, with
        // no error message.
        try { val r = ApiClient.service.downline(); members.value = r.data; stats.value = r.stats } catch (_: Exception) {}
    }
    // The query is trimmed and matched case-insensitively, so " ab " finds a name, code or city
    // containing "AB".
    val q = query.value.trim()
    // A null city becomes "", which never matches a non-empty query.
    val shown = members.value.filter { m ->
        (statusFilter.value == "all" || m.active == (statusFilter.value == "active")) &&
            (q.isEmpty() || listOf(m.name, m.code, m.city ?: "").any { it.contains(q, true) })
    }
    // Clears amount, PIN, note and error so input from a previous dialog does not carry over; busy
    // is left as it is.
    fun openFund(m: Member, add: Boolean) {
        fundMember.value = m; isAdd.value = add; amount.value = ""; pin.value = ""; note.value = ""; err.value = ""
    }

    BrandScaffold("Downline", onBack) { pad ->
        LazyColumn(Modifier.padding(pad).fillMaxSize()) {
            item { with(DownlineStatsRow(stats, members)) { Render() } }
            item { DownlineFilterItem(query, primary, statusFilter)(this) }
            // Shown both when nothing loaded and when the filter or search excludes every member.
            if (shown.isEmpty()) item { Text("No members", Modifier.padding(24.dp), color = Faint) }
            items(shown) { m ->
                Surface(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 5.dp), shape = RoundedCornerShape(14.dp),
                    color = Color.White, shadowElevation = 1.dp) {
                    Column(Modifier.padding(12.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text(m.name, color = Ink, fontWeight = FontWeight.Bold)
                                Text("${m.code} · ${m.city ?: "—"}", color = Muted, fontSize = 11.sp)
                            }
                            Column(horizontalAlignment = Alignment.End) {
                                // "%,.2f" groups thousands and keeps two decimals, so 1234.5 shows
                                // as ₹1,234.50.
                                Text("₹" + "%,.2f".format(m.balance), color = Ink, fontWeight = FontWeight.Bold)
                                Text(if (m.active) "Active" else "Inactive", color = if (m.active) ActiveGreen else Color(0xFFDC2626), fontSize = 11.sp)
                            }
                        }
                        Spacer(Modifier.height(8.dp))
                        Row {
                            OutlinedButton({ openFund(m, true) }, Modifier.weight(1f)) { Text("Add") }
                            Spacer(Modifier.width(6.dp))
                            OutlinedButton({ openFund(m, false) }, Modifier.weight(1f)) { Text("Debit") }
                            Spacer(Modifier.width(6.dp))
                            // err is cleared so the dialog shows the member's code and mobile
                            // instead of a stale error; the 1.3 weight gives the longer label more
                            // room.
                            OutlinedButton({ toggleMember.value = m; err.value = "" }, Modifier.weight(1.3f)) {
                                Text(if (m.active) "Deactivate" else "Activate")
                            }
                        }
                    }
                }
            }
        }
    }

    // Outside taps and back presses close this dialog only when no request is running.
    fundMember.value?.let { m ->
        AlertDialog(
            onDismissRequest = { if (!busy.value) fundMember.value = null },
            title = { Text(if (isAdd.value) "Add funds to ${m.name}" else "Debit from ${m.name}") },
            text = {
                Column {
                    // Digits only and at most 7 characters, so whole rupees up to 9999999; a
                    // decimal point cannot be typed.
                    OutlinedTextField(amount.value, { amount.value = it.filter(Char::isDigit).take(7) }, label = { Text("Amount") },
                        singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
                    // Digits only, up to 6; the confirm button needs at least 4.
                    OutlinedTextField(pin.value, { pin.value = it.filter(Char::isDigit).take(6) }, label = { Text("PIN") },
                        singleLine = true, visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword))
                    OutlinedTextField(note.value, { note.value = it }, label = { Text("Note (optional)") }, singleLine = true)
                    if (err.value.isNotEmpty()) Text(err.value, color = Color(0xFFDC2626), fontSize = 12.sp)
                }
            },
            confirmButton = {
                val amt = amount.value.toDoubleOrNull() ?: 0.0
                Button({
                    // busy is set before the launch so the button disables at once; the helper
                    // receives busy and err along with the other holders.
                    busy.value = true; err.value = ""
                    scope.launch { downlineFundMove(amt, isAdd.value, m, vm, pin, note, members, stats, toast, fundMember, err, busy) }
                }, enabled = !busy.value && amt >= 1 && pin.value.length >= 4) { DownlineFundLabel(isAdd.value, busy, amount) }
            },
            dismissButton = { TextButton({ fundMember.value = null }, enabled = !busy.value) { Text("Cancel") } },
        )
    }

    toggleMember.value?.let { m ->
        AlertDialog(
            onDismissRequest = { if (!busy.value) toggleMember.value = null },
            title = { Text(if (m.active) "Deactivate ${m.name}?" else "Activate ${m.name}?") },
            text = { if (err.value.isNotEmpty()) Text(err.value, color = Color(0xFFDC2626)) else Text("${m.code} · ${m.mobile}") },
            confirmButton = {
                Button({
                    busy.value = true; err.value = ""
                    scope.launch { downlineToggleMember(m, members, stats, toast, toggleMember, err, busy) }
                }, enabled = !busy.value) { DownlineToggleLabel(m, busy) }
            },
            dismissButton = { TextButton({ toggleMember.value = null }, enabled = !busy.value) { Text("Cancel") } },
        )
    }

    // This dialog is declared after the other two dialogs; either button or a dismissal clears the
    // text and closes it.
    if (toast.value.isNotEmpty()) {
        AlertDialog(onDismissRequest = { toast.value = "" }, text = { Text(toast.value) },
            confirmButton = { TextButton({ toast.value = "" }) { Text("OK") } })
    }
}

/** One member's new balance or active flag, and the stats that follow from the list. */
internal fun patchMember(
    members: MutableState<List<Member>>, stats: MutableState<DownlineStats?>, id: Int,
    balance: Double? = null, active: Boolean? = null,
) {
    // Null arguments keep the current value, so patchMember(members, stats, 7, balance = 500.0)
    // changes only member 7's balance; an unknown id leaves the list as it was.
    members.value = members.value.map {
        if (it.id == id) it.copy(balance = balance ?: it.balance, active = active ?: it.active) else it
    }
    val list = members.value
    // Stats are patched only when already loaded; for balances 100.0 and 250.5 with one active
    // member, this gives active = 1 and balance = 350.5, leaving other fields unchanged.
    stats.value = stats.value?.copy(active = list.count { it.active }, balance = list.sumOf { it.balance })
}

/**
 * Selected chips are filled with primary and use white text; unselected ones are white with a grey
 * border. The clip comes before background and clickable so the fill and ripple follow the rounded
 * shape.
 */
@Composable
internal fun ChoiceChip(label: String, selected: Boolean, primary: Color, onClick: () -> Unit) {
    Text(
        label, color = if (selected) Color.White else Muted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
        modifier = Modifier.clip(RoundedCornerShape(20.dp)).background(if (selected) primary else Color.White)
            .border(1.dp, if (selected) primary else Color(0xFFE2E8F0), RoundedCornerShape(20.dp))
            .clickable(onClick = onClick).padding(horizontal = 10.dp, vertical = 6.dp),
    )
}

/**
 * The label is uppercased; the caller picks the value's colour.
 */
@Composable
internal fun StatCard(modifier: Modifier, label: String, value: String, color: Color) {
    Surface(modifier, shape = RoundedCornerShape(14.dp), color = Color.White, shadowElevation = 1.dp) {
        Column(Modifier.padding(12.dp)) {
            Text(label.uppercase(), color = Faint, fontSize = 10.sp, fontWeight = FontWeight.Bold)
            Text(value, color = color, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold)
        }
    }
}
