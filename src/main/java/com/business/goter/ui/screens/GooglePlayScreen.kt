/*
 * Renders a Google Play recharge form that collects a 10-digit number and a whole-rupee amount,
 * shows a live commission estimate and, on pay, stores a PendingPayment on the view model before
 * calling onCheckout. On first composition it tries to replace the default operator with the first
 * one returned by operators("PlayCode"), and loads the user profile if it is missing. Each change
 * to the amount restarts a delayed commission request. GooglePlayScreen owns all the field state,
 * while RechargeForm only displays it and reports edits back through callbacks.
 */
package com.business.goter.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.business.goter.data.ApiClient
import com.business.goter.data.Operator
import com.business.goter.ui.AppViewModel
import com.business.goter.ui.PendingPayment
import kotlinx.coroutines.delay

@Composable
fun GooglePlayScreen(vm: AppViewModel, onBack: () -> Unit, onCheckout: () -> Unit = {}) {
    val scope = rememberCoroutineScope()
    val primary = MaterialTheme.colorScheme.primary
    val ink = Color(0xFF141A2E)
    // Default operator used until the lookup succeeds; if the request throws or returns an empty
    // list, this code is what the commission request and the payment use.
    var operator by remember { mutableStateOf(Operator("GPR", "Google Play Recharge", "PlayCode", null)) }
    var number by remember { mutableStateOf("") }
    var amount by remember { mutableStateOf("") }
    var earning by remember { mutableStateOf(0.0) }
    var result by remember { mutableStateOf<String?>(null) }
    val quick = listOf(100, 200, 500, 1000, 1500)
    LaunchedEffect(Unit) {
        // Any failure is swallowed, so the screen keeps working with the default operator.
        try { ApiClient.service.operators("PlayCode").data.firstOrNull()?.let { operator = it } } catch (_: Exception) {}
    }
    // me is needed for has_pin below; while it is null, requirePin is false.
    LaunchedEffect(Unit) { if (vm.me == null) vm.loadMe() }
    // Debounced commission lookup whenever the amount changes
    LaunchedEffect(amount) {
        val amt = amount.toDoubleOrNull() ?: 0.0
        // Because the effect is keyed on amount, each edit cancels the running coroutine, so the
        // delay acts as a debounce: typing "5", "50" and "500" quickly sends one request, for 500.
        // An empty or zero amount parses to 0.0 and clears earning at once, and a failed request
        // also gives 0.0, which hides the earning line.
        if (amt >= 1.0) { delay(450); earning = try { ApiClient.service.commission(operator.code, amt).earning } catch (_: Exception) { 0.0 } } else earning = 0.0
    }
    BrandScaffold("Google Play", onBack) { pad ->
        Column(Modifier.padding(pad).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
            Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = Color.White, shadowElevation = 1.dp) {
                RechargeForm(ink, number, { number = it }, amount, { amount = it }, quick, primary, earning)
            }
            Spacer(Modifier.height(16.dp))
            val amt = amount.toDoubleOrNull() ?: 0.0
            // Example: number "98765" (length 5) or amount "" (0.0) keeps the button disabled, and
            // it stays disabled whenever vm.loading is true.
            val canPay = !vm.loading && number.length == 10 && amt >= 1.0
            // The payment details go into vm.pending rather than through the callback, and the
            // amount is the parsed value checked by canPay.
            Button(onClick = {
                vm.pending = PendingPayment("recharge", "Google Play Recharge", operator.name, listOf("Number" to number), operator.code, number, amt, requirePin = vm.me?.has_pin == true)
                onCheckout()
            }, Modifier.fillMaxWidth().height(52.dp), enabled = canPay) { PayButtonLabel(vm, amt) }
        }
    }
    result?.let { msg ->
        AlertDialog(onDismissRequest = { result = null }, confirmButton = { TextButton(onClick = { result = null; onBack() }) { Text("OK") } },
            title = { Text("Result") }, text = { Text(msg) })
    }
}

/**
 * Small grey caption placed above each form field.
 */
@Composable
internal fun Label(t: String) = Text(t, color = Color(0xFF64748B), fontSize = 11.5.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(bottom = 6.dp))

/** Number and amount fields, the quick amounts and the earning line of the Google Play form. */
@Composable
private fun RechargeForm(
    ink: Color, number: String, onNumber: (String) -> Unit, amount: String, onAmount: (String) -> Unit,
    quick: List<Int>, primary: Color, earning: Double,
) {
    Column(Modifier.padding(16.dp)) {
        Label("Mobile number")
        // Non-digits are removed before the 10-character cut, so pasting "+91 98765 43210" keeps
        // "9198765432".
        OutlinedTextField(number, { onNumber(it.filter(Char::isDigit).take(10)) }, Modifier.fillMaxWidth(),
            singleLine = true, shape = InputShape, colors = fieldColors(primary),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone))
        Spacer(Modifier.height(12.dp))
        Label("Amount")
        // Only digits are kept and there is no length limit, so typing "12.50" becomes "1250".
        OutlinedTextField(amount, { onAmount(it.filter(Char::isDigit)) }, Modifier.fillMaxWidth(),
            singleLine = true, shape = InputShape, colors = fieldColors(primary), prefix = { Text("₹ ", color = ink) },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            quick.forEach { q ->
                val sel = amount == q.toString()
                Text("₹$q", color = if (sel) Color.White else ink, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.clip(RoundedCornerShape(20.dp)).background(if (sel) primary else Color.White)
                        .border(1.dp, if (sel) primary else Color(0xFFE9EDF3), RoundedCornerShape(20.dp))
                        .clickable { onAmount(q.toString()) }.padding(horizontal = 10.dp, vertical = 6.dp))
            }
        }
        // A zero earning, whether from a small amount or a failed request, hides this line.
        if (earning > 0) {
            Spacer(Modifier.height(10.dp))
            Text("You earn ₹" + "%.2f".format(earning), color = primary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

/**
 * The amount is always shown to two decimals, so an empty field reads "Pay ₹0.00".
 */
@Composable
private fun PayButtonLabel(vm: AppViewModel, amount: Double) =
    Text(if (vm.loading) "Please wait…" else "Pay ₹" + "%.2f".format(amount), fontWeight = FontWeight.SemiBold)
