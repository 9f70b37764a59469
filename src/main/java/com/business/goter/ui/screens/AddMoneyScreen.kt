/*
 * Tops up the wallet in one of two ways, chosen by a two-tab switch. The online tab collects a
 * whole-rupee amount and passes it to onAmount, which starts the checkout. The bank tab lets the
 * user pick a deposit bank and mode, enter an amount, UTR and note, and send them through
 * vm.submitFundReq. Its result appears in a dialog. The deposit banks and the user's own fund
 * requests load once when the screen enters composition, whichever tab shows. All form values are
 * held with remember inside this composable.
 */
package com.business.goter.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.business.goter.ui.AppViewModel

/** Add money online (UPI checkout of the amount) or by a bank deposit and a fund request. */
@Composable
fun AddMoneyScreen(vm: AppViewModel, onBack: () -> Unit, onAmount: (Int) -> Unit) {
    val primary = MaterialTheme.colorScheme.primary
    // 0 shows the online tab, 1 the bank deposit form.
    var tab by remember { mutableStateOf(0) }
    var online by remember { mutableStateOf("") }
    var bankId by remember { mutableStateOf<Int?>(null) }
    var mode by remember { mutableStateOf<String?>(null) }
    var amount by remember { mutableStateOf("") }
    var utr by remember { mutableStateOf("") }
    var note by remember { mutableStateOf("") }
    // A non-null value shows the result dialog composed after the scaffold.
    var toast by remember { mutableStateOf<String?>(null) }
    // Both lists start loading at once, so the bank tab has data ready when the user switches to
    // it.
    LaunchedEffect(Unit) { vm.loadDepositBanks(); vm.loadMyFundReqs() }

    BrandScaffold("Add Money", onBack) { pad ->
        Column(Modifier.padding(pad).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
            Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Color(0xFFEDEFF4)).padding(4.dp)) {
                SegTab("Online (UPI)", tab == 0, primary, Modifier.weight(1f)) { tab = 0 }
                SegTab("Bank deposit", tab == 1, primary, Modifier.weight(1f)) { tab = 1 }
            }
            Spacer(Modifier.height(14.dp))
            if (tab == 0) {
                FieldLabel("Amount to add")
                // Keeps digits only, at most 6, so the top is 999999; pasting "1,500" leaves
                // "1500".
                OutlinedTextField(online, { online = it.filter(Char::isDigit).take(6) }, Modifier.fillMaxWidth(), singleLine = true,
                    prefix = { Text("₹ ") }, shape = InputShape, colors = fieldColors(primary),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
                Spacer(Modifier.height(16.dp))
                // An empty or unparsable field gives 0, which keeps the button disabled.
                val amt = online.toIntOrNull() ?: 0
                Button({ onAmount(amt) }, Modifier.fillMaxWidth().height(50.dp), enabled = amt >= 1,
                    shape = RoundedCornerShape(14.dp)) { Text("Proceed to pay", fontWeight = FontWeight.Bold) }
                // Ends the Column content here, so none of the bank form is composed on the online
                // tab. The dialog below the scaffold still shows.
                return@Column
            }
            val banks = vm.depositBanks
            FieldLabel("Deposit to")
            // forEach returns Unit, so the loading text appears only while banks or its bank list
            // is null. An empty list shows neither rows nor the text.
            banks?.banks?.forEach { b ->
                val sel = bankId == b.id
                Column(Modifier.fillMaxWidth().padding(bottom = 8.dp).clip(RoundedCornerShape(12.dp)).background(Color.White)
                    .border(1.5.dp, if (sel) primary else Color(0xFFE2E8F0), RoundedCornerShape(12.dp))
                    .clickable { bankId = b.id }.padding(12.dp)) {
                    Text(b.bank_name, color = Ink, fontWeight = FontWeight.Bold, fontSize = 14.sp)
                    Text("A/c ${b.account_number} · ${b.ifsc ?: ""}", color = Muted, fontSize = 12.sp)
                }
            } ?: Text("Loading banks…", color = Faint, fontSize = 12.sp)
            FieldLabel("Mode")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Modes come from the server; until they load there is nothing to pick, mode stays
                // null and submit stays disabled.
                banks?.modes?.forEach { m -> SegTab(m, mode == m, primary, Modifier.weight(1f)) { mode = m } }
            }
            Spacer(Modifier.height(10.dp))
            // Up to 7 digits, so at most 9999999.
            OutlinedTextField(amount, { amount = it.filter(Char::isDigit).take(7) }, Modifier.fillMaxWidth(), label = { Text("Amount") },
                singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
            OutlinedTextField(utr, { utr = it }, Modifier.fillMaxWidth(), label = { Text("UTR / reference") }, singleLine = true)
            OutlinedTextField(note, { note = it }, Modifier.fillMaxWidth(), label = { Text("Note (optional)") }, singleLine = true)
            Spacer(Modifier.height(14.dp))
            // Only digits can be typed, so this is a whole number or 0.0 when empty.
            val amt = amount.toDoubleOrNull() ?: 0.0
            // Copies of the delegated state, so the null checks below can smart-cast them inside
            // the click lambda.
            val id = bankId
            val m = mode
            // Submitting needs no load in progress, a bank, a mode, an amount of at least 1 and a
            // non-blank UTR. On success it clears amount, UTR and note but keeps the bank and mode
            // for a further request.
            Button(
                {
                    if (id != null && m != null) vm.submitFundReq(id, amt, utr, m, note) { ok, msg ->
                        toast = msg
                        if (ok) { amount = ""; utr = ""; note = "" }
                    }
                },
                Modifier.fillMaxWidth().height(50.dp), shape = RoundedCornerShape(14.dp),
                enabled = !vm.loading && id != null && m != null && amt >= 1 && utr.isNotBlank(),
            ) { Text("Submit request", fontWeight = FontWeight.Bold) }
            Spacer(Modifier.height(18.dp))
            Text("My requests", color = Ink, fontWeight = FontWeight.ExtraBold, fontSize = 14.sp)
            // Shown whenever the list is empty, including while it is still loading.
            if (vm.myFundReqs.isEmpty()) Text("No requests yet.", color = Faint, fontSize = 12.sp)
            vm.myFundReqs.forEach { r ->
                Surface(Modifier.fillMaxWidth().padding(top = 8.dp), shape = RoundedCornerShape(12.dp), color = Color.White) {
                    Row(Modifier.padding(12.dp)) {
                        Column(Modifier.weight(1f)) {
                            // An amount of 1500.0 shows as "₹1500.00 · " followed by the bank
                            // name, or nothing if the bank is missing.
                            Text("₹" + "%.2f".format(r.amount) + " · ${r.bank ?: ""}", color = Ink, fontWeight = FontWeight.SemiBold)
                            Text("${r.mode ?: ""} · UTR ${r.utr ?: "—"}", color = Muted, fontSize = 11.sp)
                        }
                        // "approved" is passed to statusColor as "success", and other statuses are
                        // passed unchanged; the label itself is the uppercased status.
                        Text(r.status.uppercase(), color = statusColor(if (r.status == "approved") "success" else r.status),
                            fontSize = 11.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
    toast?.let { msg ->
        AlertDialog(onDismissRequest = { toast = null }, text = { Text(msg) },
            confirmButton = { TextButton({ toast = null }) { Text("OK") } })
    }
}
