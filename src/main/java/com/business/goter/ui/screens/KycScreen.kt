/*
 * Shows a KYC verification screen that loads the current status, remarks and uploaded documents
 * from the API, and lets the user upload one photo at a time while the status is not "approved". A
 * local `reload` fills the status, remarks and docs state when the screen first enters composition
 * and again after each successful upload. The photo picker stores its result in `picked`, which
 * enables the Upload button. The upload coroutine reads the photo's bytes, posts them as a
 * multipart request, then clears the form. Any message lands in `toast`, which drives a single
 * dismissible dialog.
 */
package com.business.goter.ui.screens

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.business.goter.data.ApiClient
import com.business.goter.data.KycDoc
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

@Composable
fun KycScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Starts as "pending", so the upload form is visible before the first response arrives.
    var status by remember { mutableStateOf("pending") }
    var remarks by remember { mutableStateOf<String?>(null) }
    var docs by remember { mutableStateOf<List<KycDoc>>(emptyList()) }
    var docName by remember { mutableStateOf("") }
    // Holds the content Uri returned by the picker; while it is null the Upload button is
    // disabled.
    var picked by remember { mutableStateOf<Uri?>(null) }
    // Set to true only for the duration of an upload; it disables the button and swaps its label.
    var busy by remember { mutableStateOf(false) }
    // A non-null value shows the dialog at the bottom of this function; both dismiss and OK set it
    // back to null.
    var toast by remember { mutableStateOf<String?>(null) }

    // A failure keeps the last shown state and shows its message. A response with no data falls
    // back to "pending" and an empty list.
    fun reload() = scope.launch {
        try {
            val r = ApiClient.service.kyc()
            status = r.data?.status ?: "pending"
            remarks = r.data?.remarks
            docs = r.data?.documents ?: emptyList()
        } catch (e: Exception) { toast = e.message ?: "Could not load the KYC status" }
    }
    // Keyed on Unit, so the load runs once when the screen enters composition and not on each
    // recomposition.
    LaunchedEffect(Unit) { reload() }

    // GetContent hands back null when the user cancels, which also clears any earlier selection.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { picked = it }

    BrandScaffold("KYC Verification", onBack) { pad ->
        LazyColumn(Modifier.padding(pad).fillMaxSize().padding(16.dp)) {
            item {
                Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = Color.White), border = BorderStroke(1.dp, Sep)) {
                    Column(Modifier.padding(16.dp)) {
                        Text("Verification Status", color = Muted, fontSize = 13.sp)
                        // Only the displayed text is capitalised, for example "rejected" becomes
                        // "Rejected"; the check below compares against the raw value.
                        Text(status.replaceFirstChar { it.uppercase() }, color = Ink, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                        // Remarks that are null or blank produce no text at all.
                        remarks?.takeIf { it.isNotBlank() }?.let { Text(it, color = Danger, fontSize = 13.sp) }
                    }
                }
            }
            // Only the exact lowercase "approved" hides the form; any other value, including the
            // "pending" fallback, keeps it shown.
            if (status != "approved") {
                item {
                    Card(Modifier.fillMaxWidth().padding(top = 12.dp), colors = CardDefaults.cardColors(containerColor = Color.White), border = BorderStroke(1.dp, Sep)) {
                        Column(Modifier.padding(14.dp)) {
                            Text("Aadhaar card / Driving license", fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
                            Text("Required once. Both Aadhaar front & back / DL front & back go in the same upload, as separate photos.", color = Muted, fontSize = 11.sp)
                            Spacer(Modifier.height(8.dp))
                            OutlinedTextField(docName, { docName = it }, label = { Text("What would you like to upload? (optional)") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
                            Spacer(Modifier.height(6.dp))
                            OutlinedButton({ picker.launch("image/*") }) { Text(if (picked == null) "Choose photo" else "Photo selected ✓") }
                            Spacer(Modifier.height(6.dp))
                            Button({
                                scope.launch {
                                    // Stops quietly if no photo is selected when the coroutine
                                    // starts.
                                    val uri = picked ?: return@launch
                                    busy = true
                                    try {
                                        // The whole file is read into memory. A null stream makes
                                        // `error` throw IllegalStateException("read failed"),
                                        // which the catch below turns into the dialog message.
                                        val bytes = ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: error("read failed")
                                        val part = MultipartBody.Part.createFormData(
                                            "documents[]",
                                            "kyc_${System.currentTimeMillis()}.jpg",
                                            bytes.toRequestBody("image/*".toMediaTypeOrNull())
                                        )
                                        // A blank entry such as "  " is sent as "Document", the
                                        // same label the list uses for a missing name.
                                        val nameBody = (docName.ifBlank { "Document" }).toRequestBody("text/plain".toMediaTypeOrNull())
                                        ApiClient.service.uploadKyc(nameBody, listOf(part))
                                        // The form is cleared only after the request returns
                                        // without throwing, so a failed upload keeps the photo and
                                        // name for a retry.
                                        picked = null; docName = ""
                                        toast = "Uploaded"
                                        // reload launches a separate coroutine, so `busy` is reset
                                        // in the finally block without waiting for the refreshed
                                        // list.
                                        reload()
                                    } catch (e: Exception) {
                                        toast = e.message ?: "Upload failed"
                                    } finally { busy = false }
                                }
                            }, enabled = !busy && picked != null, modifier = Modifier.fillMaxWidth()) { Text(if (busy) "Uploading…" else "Upload") }
                        }
                    }
                }
            }
            item { Text("Uploaded documents", fontWeight = FontWeight.Bold, fontSize = 15.sp, modifier = Modifier.padding(top = 18.dp, bottom = 4.dp)) }
            // The placeholder appears only when the last successful load returned no documents.
            if (docs.isEmpty()) item { Text("No documents uploaded yet", color = Muted, fontSize = 13.sp, modifier = Modifier.padding(8.dp)) }
            items(docs) { d ->
                Card(Modifier.fillMaxWidth().padding(vertical = 4.dp), colors = CardDefaults.cardColors(containerColor = Color.White), border = BorderStroke(1.dp, Sep)) {
                    Column(Modifier.padding(12.dp)) {
                        // A missing creation time shows an empty line rather than being omitted.
                        Text(d.customName ?: "Document", fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
                        Text(d.createdAt ?: "", color = Muted, fontSize = 11.sp)
                    }
                }
            }
        }
    }
    toast?.let { m -> AlertDialog(onDismissRequest = { toast = null }, confirmButton = { TextButton(onClick = { toast = null }) { Text("OK") } }, text = { Text(m) }) }
}

/**
 * Border colour shared by every card; Danger colours the remarks text.
 */
private val Sep = Color(0xFFE2E8F0)
private val Danger = Color(0xFFDC2626)
