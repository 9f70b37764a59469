/*
 * Shows the user's complaints, fetched from the API, in a scrolling list, and lets them file a new
 * one through a dialog. A local reload launches the fetch in the screen's coroutine scope. It runs
 * once when the screen enters composition and again after each successful submission. Three pieces
 * of remembered state drive the UI: the complaint list, a flag that opens the add dialog, and a
 * nullable message that shows an alert whenever it is set. Exceptions from either API call are
 * caught and written into that message instead of escaping the coroutine.
 */
package com.business.goter.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.business.goter.data.AddComplaintReq
import com.business.goter.data.ApiClient
import com.business.goter.data.Complaint
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

@Composable
fun ComplaintsScreen(onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Starts empty, so the placeholder row shows until the first fetch assigns a result.
    val list = remember { mutableStateOf<List<Complaint>>(emptyList()) }
    val showAdd = remember { mutableStateOf(false) }
    val toast = remember { mutableStateOf<String?>(null) }

    // Launches rather than suspends, so the effect and the submit coroutine can both call it
    // without waiting for the fetch to finish.
    fun reload(): Job =
        scope.launch {
            // A failure leaves the current list unchanged and shows its error over it.
            try { list.value = ApiClient.service.complaints().data } catch (e: Exception) { toast.value = "Error: ${e.message}" }
        }

    // The Unit key runs this once when the screen enters composition, not on every recomposition.
    LaunchedEffect(Unit) { reload() }

    BrandScaffold(title = "Complaints", onBack = onBack) { padding ->
        Box(Modifier.padding(padding).fillMaxSize()) {
            LazyColumn(Modifier.fillMaxSize().padding(12.dp)) {
                // The placeholder appears before the first load returns, after a failed load that
                // left the list empty, and when the server returns no complaints.
                if (list.value.isEmpty()) {
                    item { Text("No complaints yet.", color = Color(0xFF9CA3AF)) }
                } else {
                    items(list.value) { c ->
                        Card(
                            modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
                            colors = CardDefaults.cardColors(
                                containerColor = MaterialTheme.colorScheme.surfaceVariant,
                                contentColor = Color(0xFFFFFFFF)
                            )
                        ) {
                            Column(Modifier.padding(14.dp)) {
                                // A missing subject shows a dash and a missing message shows empty
                                // text, so every card keeps both rows.
                                Text(c.subject ?: "—", fontWeight = FontWeight.Bold, fontSize = 16.sp)
                                Spacer(Modifier.height(2.dp))
                                Text(c.message ?: "", color = Color(0xFFBFBFBF), fontSize = 13.sp)
                                val txn = c.txnid
                                // The literal text "null" counts as absent, just like a null or
                                // blank value, so no Txn line is drawn for it.
                                if (!txn.isNullOrBlank() && txn != "null") {
                                    Text("Txn: $txn", fontSize = 11.sp, color = Color(0xFF9CA3AF))
                                }
                            }
                        }
                    }
                }
            }
            // Aligned inside the Box to float over the list's bottom end rather than taking a row
            // of its own.
            ExtendedFloatingActionButton(
                onClick = { showAdd.value = true },
                icon = { Text("+", fontSize = 20.sp) },
                text = { Text("New Complaint") },
                modifier = Modifier.align(Alignment.BottomEnd).padding(20.dp)
            )
        }
    }

    if (showAdd.value) {
        // Remembered inside the if block, so the fields exist only while the dialog is shown;
        // closing it drops them and the next open starts blank.
        val subject = remember { mutableStateOf("") }
        val message = remember { mutableStateOf("") }
        val txnid = remember { mutableStateOf("") }

        AlertDialog(
            onDismissRequest = { showAdd.value = false },
            title = { Text("New Complaint") },
            text = {
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    OutlinedTextField(
                        value = subject.value, onValueChange = { subject.value = it },
                        modifier = Modifier.fillMaxWidth(), label = { Text("Subject") }, singleLine = true
                    )
                    Spacer(Modifier.height(8.dp))
                    OutlinedTextField(
                        value = message.value, onValueChange = { message.value = it },
                        modifier = Modifier.fillMaxWidth().height(100.dp),
                        label = { Text("Message") }, singleLine = false
                    )
                    Spacer(Modifier.height(8.dp))
                    OutlinedTextField(
                        value = txnid.value, onValueChange = { txnid.value = it },
                        modifier = Modifier.fillMaxWidth(), label = { Text("Reference / Txn ID") }, singleLine = true
                    )
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    if (subject.value.isBlank() || message.value.isBlank()) return@TextButton
                    scope.launch {
                        // Reached only when subject and message are non-blank; the transaction id
                        // may be empty and is sent exactly as typed.
                        try {
                            // The returned value is not read here; only a thrown exception routes
                            // to the error branch.
                            ApiClient.service.addComplaint(
                                AddComplaintReq(
                                    subject = subject.value,
                                    message = message.value,
                                    txnid = txnid.value
                                )
                            )
                            // The dialog closes and the success notice shows only after the
                            // request returns without throwing; reload then fetches the list in a
                            // separate coroutine.
                            showAdd.value = false
                            toast.value = "Complaint submitted!"
                            reload()
                        } catch (e: Exception) {
                            // On failure the dialog stays open with its fields intact, and the
                            // error alert is drawn over it.
                            toast.value = "Error: ${e.message}"
                        }
                    }
                }) { Text("Submit") }
            },
            dismissButton = { TextButton(onClick = { showAdd.value = false }) { Text("Cancel") } }
        )
    }

    // One nullable string carries both success and error notices, so a new message replaces any
    // one not yet acknowledged; setting it back to null removes the alert.
    toast.value?.let { msg ->
        AlertDialog(
            onDismissRequest = { toast.value = null },
            confirmButton = { TextButton(onClick = { toast.value = null }) { Text("OK") } },
            text = { Text(msg) }
        )
    }
}
