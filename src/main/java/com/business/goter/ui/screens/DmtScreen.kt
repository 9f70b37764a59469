/*
 * Shows the user's saved beneficiaries and lets them add, delete or send money to one, all through
 * calls on ApiClient.service. DmtScreen owns the list and decides which dialog is open.
 * AddBenDialog and TransferDialog never touch that state directly; each reports a single message
 * string through its callback. DmtScreen shows that message in a modal AlertDialog, and after an
 * add or a delete it fetches the list again.
 */
package com.business.goter.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import androidx.compose.ui.graphics.Color
import com.business.goter.data.ApiClient
import com.business.goter.data.Ben

import kotlinx.coroutines.launch

/**
 * A non-null transferTo opens TransferDialog for that beneficiary, and a non-null toast opens the
 * message dialog. Setting either back to null closes it.
 */
@Composable
fun DmtScreen(onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    var list by remember { mutableStateOf<List<Ben>>(emptyList()) }
    var showAdd by remember { mutableStateOf(false) }
    var transferTo by remember { mutableStateOf<Ben?>(null) }
    var toast by remember { mutableStateOf<String?>(null) }

    // Load errors are ignored; the list keeps its previous contents.
    fun reload() = scope.launch {
        try { list = ApiClient.service.beneficiaries().data } catch (_: Exception) {}
    }
    // Keyed on Unit, this runs once when the screen enters composition. After that, the list is
    // refetched only after an add or a delete.
    LaunchedEffect(Unit) { reload() }

    BrandScaffold("Money Transfer", onBack) { pad ->
        Box(Modifier.padding(pad).fillMaxSize()) {
            LazyColumn(Modifier.fillMaxSize().padding(12.dp)) {
                // The placeholder also shows while the first load is still running and after a
                // failed load, because both leave the list empty.
                if (list.isEmpty()) item {
                    Text("No saved beneficiaries. Tap + to add one.", color = Muted)
                }
                // Tapping anywhere on a row sets transferTo, which opens the transfer dialog for
                // that beneficiary.
                items(list) { b ->
                    Row(
                        Modifier.fillMaxWidth().padding(vertical = 4.dp)
                            .clickable { transferTo = b },
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(Icons.Default.PersonAdd, null, tint = DeepBlue,
                            modifier = Modifier.size(20.dp))
                        Spacer(Modifier.width(10.dp))
                        Column(Modifier.weight(1f)) {
                            Text(b.name, fontWeight = FontWeight.SemiBold)
                            Text("${b.bank}  ${b.accountNumber}  •  ${b.ifsc}",
                                fontSize = 12.sp, color = Muted)
                            // Any status other than exactly "VERIFIED", including null or a
                            // different letter case, shows the warning. The row stays tappable for
                            // transfers either way.
                            if (b.verifyStatus != "VERIFIED")
                                Text("NOT VERIFIED", color = Bronze, fontSize = 11.sp)
                        }
                        IconButton(onClick = {
                            scope.launch {
                                // The toast and reload run only after deleteBen returns or fails.
                                // A refusal shows the server's error, and a thrown exception
                                // "Network error".
                                try {
                                    val r = ApiClient.service.deleteBen(b.id)
                                    toast = if (r.success) "Beneficiary removed" else (r.error ?: "Could not remove")
                                } catch (_: Exception) { toast = "Network error" }
                                reload()
                            }
                        }) { Icon(Icons.Default.Delete, null, tint = Bronze) }
                    }
                    HorizontalDivider(color = Hairline)
                }
            }
            // The button is aligned inside the Box rather than placed in the LazyColumn, so it
            // floats over the list at the bottom-right corner.
            ExtendedFloatingActionButton(
                text = { Text("Add beneficiary") },
                icon = { Icon(Icons.Default.PersonAdd, null) },
                onClick = { showAdd = true },
                modifier = Modifier.align(Alignment.BottomEnd).padding(20.dp)
            )
        }
    }

    // onAdded receives both success and failure messages, so the dialog closes and the list
    // reloads whatever the outcome.
    if (showAdd) AddBenDialog(
        onClose = { showAdd = false },
        onAdded = { msg -> toast = msg; showAdd = false; reload() }
    )

    // onResult closes the dialog for both success and failure. The beneficiary list is not
    // reloaded after a transfer.
    transferTo?.let { b ->
        TransferDialog(
            ben = b,
            onClose = { transferTo = null },
            onResult = { msg -> toast = msg; transferTo = null }
        )
    }

    toast?.let { msg ->
        AlertDialog(
            onDismissRequest = { toast = null },
            confirmButton = { TextButton(onClick = { toast = null }) { Text("OK") } },
            text = { Text(msg) }
        )
    }
}

@Composable
private fun AddBenDialog(onClose: () -> Unit, onAdded: (String) -> Unit) {
    val scope = rememberCoroutineScope()
    var name by remember { mutableStateOf("") }
    var acc by remember { mutableStateOf("") }
    var ifsc by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    // On success, the server's message is passed up. A failed response passes its error, or "Could
    // not add" if that is null. Any thrown exception becomes "Network error".
    fun add() = scope.launch {
        try {
            val r = ApiClient.service.addBen(name, acc, ifsc)
            if (r.success) onAdded(r.message) else onAdded(r.error ?: "Could not add")
        } catch (_: Exception) { onAdded("Network error") } finally { busy = false }
    }
    AlertDialog(
        onDismissRequest = onClose,
        // busy is set before the request starts, so Save is disabled at once and a second tap
        // cannot add the beneficiary twice.
        confirmButton = { TextButton(onClick = { busy = true; add() }, enabled = !busy) { Text("Save") } },
        dismissButton = { TextButton(onClick = onClose) { Text("Cancel") } },
        title = { Text("Add beneficiary") },
        text = {
            Column {
                OutlinedTextField(name, { name = it }, label = { Text("Account holder name") },
                    singleLine = true, modifier = Modifier.fillMaxWidth())
                Spacer(Modifier.height(8.dp))
                // Non-digits are stripped on every keystroke, so typing "12-34 5" leaves "12345".
                // Length is not limited.
                OutlinedTextField(acc, { acc = it.filter(Char::isDigit) },
                    label = { Text("Account number") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                Spacer(Modifier.height(8.dp))
                // Input is uppercased as it is typed. No other characters are removed.
                OutlinedTextField(ifsc, { ifsc = it.uppercase() },
                    label = { Text("IFSC") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            }
        }
    )
}

@Composable
private fun TransferDialog(ben: Ben, onClose: () -> Unit, onResult: (String) -> Unit) {
    val scope = rememberCoroutineScope()
    var amount by remember { mutableStateOf("") }
    var pin by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    // Sends only when the amount is at least 1 and a 4-digit PIN was entered.
    fun send() {
        // Empty or unparseable text becomes 0.0, which the check below rejects without showing any
        // message. For example, "250" gives 250.0 and is sent, while "0" or "" does nothing.
        val amt = amount.toDoubleOrNull() ?: 0.0
        if (amt < 1 || pin.length != 4) return
        // busy is set before the coroutine starts, so Send is disabled at once. This blocks a
        // second tap from starting a duplicate transfer. The finally block re-enables it after
        // success, failure or an exception.
        busy = true
        scope.launch {
            try {
                val r = ApiClient.service.transfer(ben.id, amt, pin)
                onResult(if (r.success) r.message else (r.error ?: "Transfer failed"))
            } catch (_: Exception) { onResult("Network error") }
            finally { busy = false }
        }
    }
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            TextButton(onClick = { send() }, enabled = !busy) { Text("Send") }
        },
        dismissButton = { TextButton(onClick = onClose) { Text("Cancel") } },
        title = { Text("Transfer to ${ben.name}") },
        text = {
            Column {
                // Only digits and the point are kept, so "10.50" is sent as 10.5. Text with two
                // points does not parse, and send() rejects it.
                OutlinedTextField(amount, { amount = it.filter { c -> c.isDigit() || c == '.' } },
                    label = { Text("Amount (₹)") }, prefix = { Text("₹") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true, modifier = Modifier.fillMaxWidth())
                Spacer(Modifier.height(8.dp))
                // take(4) caps the PIN at four digits, so the length check in send() in practice
                // only rejects PINs shorter than four.
                OutlinedTextField(pin, { pin = it.filter(Char::isDigit).take(4) },
                    label = { Text("Transaction PIN") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    singleLine = true, modifier = Modifier.fillMaxWidth())
            }
        }
    )
}

private val DeepBlue = Color(0xFF1E3A8A)
private val Bronze = Color(0xFFB45309)
private val Hairline = Color(0xFFE2E8F0)
