/*
 * Pays a BBPS bill in steps: category, biller, the biller's inputs, an optional bill fetch, then
 * checkout. The biller list loads once, and the chips switch categories. Picking a biller or
 * category resets every input through choose(). The input card is built by BbpsScreenSection from
 * the same MutableState objects, so it and fetchBillDetails write the values this screen reads.
 * LPG billers fill their second input from the state, district and dealer lists in LpgPicker. Pay
 * stores a PendingPayment in vm.pending before calling onPay.
 */
package com.business.goter.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.business.goter.data.ApiClient
import com.business.goter.data.BbpsBillersResponse
import com.business.goter.data.BbpsCategory
import com.business.goter.data.Biller
import com.business.goter.data.FetchBillRequest
import com.business.goter.ui.AppViewModel
import com.business.goter.ui.PendingPayment

/** BBPS bill payment: a category, its biller, the biller's inputs, the fetched bill, then checkout. */
@Composable
fun BbpsScreen(vm: AppViewModel, onBack: () -> Unit, onNavigate: (String) -> Unit, onPay: () -> Unit) {
    val scope = rememberCoroutineScope()
    val primary = MaterialTheme.colorScheme.primary
    // Null while the billers load; a failed load becomes an empty response, so no chips show.
    val data = remember { mutableStateOf<BbpsBillersResponse?>(null) }
    val cat = remember { mutableStateOf<BbpsCategory?>(null) }
    val billerQuery = remember { mutableStateOf("") }
    val billerOpen = remember { mutableStateOf(false) }
    val biller = remember { mutableStateOf<Biller?>(null) }
    val number = remember { mutableStateOf("") }
    // For billers with fetch, the amount stays hidden until a fetch succeeds.
    val fetched = remember { mutableStateOf(false) }
    val amount = remember { mutableStateOf("") }
    val billRows = remember { mutableStateOf<List<List<String>>>(emptyList()) }
    val fetchErr = remember { mutableStateOf<String?>(null) }
    val lpgState = remember { mutableStateOf("") }
    // Names the open LPG list: "state", "district", or any other value for the dealers; null
    // closes it.
    val lpgPick = remember { mutableStateOf<String?>(null) }
    val lpgDistrict = remember { mutableStateOf("") }
    // The biller's second input. For LPG it holds the chosen dealer's code.
    val extra = remember { mutableStateOf("") }
    // The dealer's display name, shown in the payment summary instead of the code.
    val lpgDealerName = remember { mutableStateOf<String?>(null) }
    val fetching = remember { mutableStateOf(false) }
    val billRefid = remember { mutableStateOf<String?>(null) }
    // True when a fetched bill has an amount above 0.
    val amountLocked = remember { mutableStateOf(false) }
    val fetchPopup = remember { mutableStateOf<String?>(null) }

    // A new biller (or category) starts its inputs and bill afresh.
    fun choose(b: Biller?) {
        // The category and the search text survive a reset; only the biller and everything derived
        // from it start over.
        biller.value = b; number.value = ""; extra.value = ""; lpgState.value = ""; lpgDistrict.value = ""
        lpgDealerName.value = null; fetched.value = false; amount.value = ""; billRows.value = emptyList()
        fetchErr.value = null; billRefid.value = null; amountLocked.value = false
    }
    LaunchedEffect(Unit) {
        try {
            data.value = ApiClient.service.bbpsBillers()
            // Skips "playcode", which opens its own screen; if it is the only category, none is
            // selected.
            cat.value = data.value?.categories?.firstOrNull { it.key != "playcode" }
        } catch (_: Exception) { data.value = BbpsBillersResponse(emptyList()) }
    }
    // The profile's has_pin decides requirePin at checkout.
    LaunchedEffect(Unit) { if (vm.me == null) vm.loadMe() }

    val b = biller.value
    val numLabel = b?.input_label ?: "Consumer number"
    val extraLabel = b?.input2_label ?: ""
    // A biller asks for a second input only when it names one with input2_label.
    val hasExtra = b?.input2_label != null
    val useFetch = b?.fetch == true
    // With a second input, both fields must be non-blank; without one, only the number.
    val inputsReady = number.value.isNotBlank() && (!hasExtra || extra.value.isNotBlank())
    // Billers without fetch show the amount as soon as they are chosen.
    val showAmount = b != null && (!useFetch || fetched.value)
    // A blank or unparsable amount gives 0.0, which keeps Pay disabled.
    val amt = amount.value.toDoubleOrNull() ?: 0.0

    BrandScaffold("Bill Payment", onBack) { pad ->
        Column(Modifier.padding(pad).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
            Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())) {
                data.value?.categories?.forEach { c ->
                    val sel = cat.value?.key == c.key
                    Text(c.name, color = if (sel) Color.White else Muted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.padding(end = 8.dp).clip(RoundedCornerShape(20.dp))
                            .background(if (sel) primary else Color.White).clickable {
                                // A category with its own screen opens it instead of a biller list.
                                if (c.key == "playcode") onNavigate("googleplay") else { cat.value = c; choose(null) }
                            }.padding(horizontal = 14.dp, vertical = 7.dp))
                }
            }
            Spacer(Modifier.height(12.dp))
            Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp), color = Color.White, shadowElevation = 1.dp) {
                // Called with the shared states, and the result is invoked at once to compose the
                // input card.
                BbpsScreenSection(
                    numLabel, primary, b?.lpg == true, hasExtra, extraLabel, useFetch, inputsReady, scope, showAmount,
                    cat, data, billerQuery, billerOpen, Ink, Muted, biller, number, fetched, amount, billRows, fetchErr,
                    lpgState, lpgPick, lpgDistrict, extra, lpgDealerName, fetching, billRefid, amountLocked, fetchPopup,
                )()
            }
            if (b != null && showAmount) {
                Spacer(Modifier.height(16.dp))
                Button(
                    {
                        // listOfNotNull drops the second-input row when the biller has none and
                        // the reference row when nothing was fetched. For LPG the row shows the
                        // dealer's name, while optional1 carries the code.
                        vm.pending = PendingPayment(
                            "bbps", cat.value?.name ?: "Bill Payment", b.name,
                            listOfNotNull("Biller" to b.name, numLabel to number.value,
                                (if (hasExtra) extraLabel to (lpgDealerName.value ?: extra.value) else null),
                                billRefid.value?.let { "Bill reference" to it }),
                            b.id, number.value, amt, optional1 = extra.value.ifBlank { null }, refid = billRefid.value,
                            requirePin = vm.me?.has_pin == true,
                        )
                        // Runs after vm.pending is set, so the next screen finds the payment.
                        onPay()
                    },
                    Modifier.fillMaxWidth().height(52.dp), enabled = !vm.loading && inputsReady && amt >= 1, shape = RoundedCornerShape(14.dp),
                ) { Text("Pay ₹" + "%.2f".format(amt), fontWeight = FontWeight.SemiBold) }
            }
        }
    }

    if (billerOpen.value) {
        // Matches the trimmed query anywhere in the name, ignoring case; an empty query lists
        // every biller.
        val list = cat.value?.billers.orEmpty().filter { it.name.contains(billerQuery.value.trim(), true) }
        AlertDialog(
            onDismissRequest = { billerOpen.value = false },
            title = { Text("Select biller") },
            text = {
                Column {
                    OutlinedTextField(billerQuery.value, { billerQuery.value = it }, Modifier.fillMaxWidth(),
                        placeholder = { Text("Search biller") }, singleLine = true)
                    Column(Modifier.heightIn(max = 320.dp).verticalScroll(rememberScrollState())) {
                        list.forEach { item ->
                            Text(item.name, Modifier.fillMaxWidth().clickable { choose(item); billerOpen.value = false }
                                .padding(vertical = 12.dp), color = Ink)
                        }
                    }
                }
            },
            confirmButton = { TextButton({ billerOpen.value = false }) { Text("Close") } },
        )
    }

    // Composed while lpgPick names a list; a choice or a dismissal sets it back to null.
    lpgPick.value?.let { pick -> LpgPicker(pick, lpgPick, lpgState, lpgDistrict, extra, lpgDealerName, fetched) }

    fetchPopup.value?.let { msg ->
        AlertDialog(onDismissRequest = { fetchPopup.value = null }, text = { Text(msg) },
            confirmButton = { TextButton({ fetchPopup.value = null }) { Text("OK") } })
    }
}

/** The LPG list that lpgPick names: states, the districts of the state, or the dealers of the district. */
@Composable
private fun LpgPicker(
    pick: String, lpgPick: MutableState<String?>, lpgState: MutableState<String>, lpgDistrict: MutableState<String>,
    extra: MutableState<String>, lpgDealerName: MutableState<String?>, fetched: MutableState<Boolean>,
) {
    // Keyed on pick, so opening a different list starts from null (loading) instead of the last
    // list.
    var options by remember(pick) { mutableStateOf<List<Pair<String, String>>?>(null) }
    LaunchedEffect(pick) {
        options = try {
            // Districts use the chosen state, and dealers use both the state and the district. Any
            // failure gives an empty list.
            when (pick) {
                "state" -> ApiClient.service.lpgStates().data.map { it to it }
                "district" -> ApiClient.service.lpgDistricts(lpgState.value).data.map { it to it }
                else -> ApiClient.service.lpgDealers(lpgState.value, lpgDistrict.value).data.map { it.code to it.name }
            }
        } catch (_: Exception) { emptyList() }
    }
    AlertDialog(
        onDismissRequest = { lpgPick.value = null },
        title = { Text("Select $pick") },
        text = {
            Column(Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState())) {
                // Only a loaded empty list shows this; while options is null nothing is shown.
                if (options?.isEmpty() == true) Text("Nothing to choose here.", color = Faint)
                options.orEmpty().forEach { (key, label) ->
                    Text(label, Modifier.fillMaxWidth().clickable {
                        // A new state clears the district and dealer, and a new district clears
                        // the dealer. A dealer sets the code in extra and its name for display.
                        when (pick) {
                            "state" -> { lpgState.value = key; lpgDistrict.value = ""; extra.value = "" }
                            "district" -> { lpgDistrict.value = key; extra.value = "" }
                            else -> { extra.value = key; lpgDealerName.value = label }
                        }
                        // Any new choice invalidates an earlier fetch, so a fetch biller must
                        // fetch again before paying.
                        fetched.value = false
                        lpgPick.value = null
                    }.padding(vertical = 12.dp), color = Ink)
                }
            }
        },
        confirmButton = { TextButton({ lpgPick.value = null }) { Text("Close") } },
    )
}

/** A picker field: the chosen value (or its prompt) and a drop-down mark. */
@Composable
internal fun LpgPickField(text: String, hasValue: Boolean, primary: Color, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Color(0xFFF7F9FC))
            .border(1.dp, if (hasValue) primary else Color(0xFFE9EDF3), RoundedCornerShape(12.dp))
            .clickable(onClick = onClick).padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text, Modifier.weight(1f), color = if (hasValue) Ink else Faint, fontSize = 15.sp, maxLines = 1)
        Icon(Icons.Default.ArrowDropDown, null, tint = Muted)
    }
}

@Composable
internal fun bbpsFieldColors(primary: Color) = fieldColors(primary)

/** Asks the server for the bill: its rows, its reference and its fixed amount, or the error. */
internal suspend fun fetchBillDetails(
    fetching: MutableState<Boolean>, fetchErr: MutableState<String?>, biller: MutableState<Biller?>,
    number: MutableState<String>, extra: MutableState<String>, billRows: MutableState<List<List<String>>>,
    billRefid: MutableState<String?>, amountLocked: MutableState<Boolean>, fetched: MutableState<Boolean>,
    amount: MutableState<String>, fetchPopup: MutableState<String?>,
) {
    // With no biller chosen it returns before touching the fetching flag.
    val b = biller.value ?: return
    fetching.value = true
    fetchErr.value = null
    try {
        // A blank second input is sent as null, which Gson leaves out of the body.
        val r = ApiClient.service.fetchBill(FetchBillRequest(b.id, number.value, extra.value.ifBlank { null }))
        if (r.success) {
            billRows.value = r.rows.orEmpty()
            billRefid.value = r.refid
            val due = r.amount ?: 0.0
            // A due of 450.0 gives "450", 450.5 gives "450.50", and 0 or less clears the amount.
            amount.value = if (due > 0) (if (due % 1.0 == 0.0) due.toLong().toString() else "%.2f".format(due)) else ""
            // A positive due fixes the amount to the fetched bill.
            amountLocked.value = due > 0
            fetched.value = true
            // Nothing to pay: the server's word on it comes up as a popup.
            if (due <= 0) fetchPopup.value = r.message ?: "No amount is due on this bill."
        } else {
            // An unsuccessful answer keeps the earlier bill fields and fetched flag and sets only
            // the error.
            fetchErr.value = r.message ?: "Could not fetch the bill."
        }
    } catch (_: Exception) {
        // Any exception, including the HttpException of a non-2xx answer, shows this message.
        fetchErr.value = "Network error. Please try again."
    } finally {
        // Clears the busy flag on each path out of the try.
        fetching.value = false
    }
}
