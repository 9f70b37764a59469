/*
 * Renders checkout for the payment held in AppViewModel.pending and submits it.
 * PaymentCheckoutScreen keeps the PIN, paying flag, error, result and chosen method as remembered
 * MutableState holders and passes the holders themselves to PaymentCheckoutContent and onConfirm,
 * which write their values directly. onConfirm either sends a UPI choice to a top-up with a
 * rounded-up rupee amount, or launches a coroutine that builds a RechargeRequest, calls the bbps
 * or recharge endpoint and reports back through those states. A successful submission opens a
 * dialog whose Done button sets finishing, navigates away and then clears vm.pending.
 * SectionLabel, MethodOption and Banner are shared styling pieces.
 */
package com.business.goter.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowCircleRight
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.business.goter.data.ApiClient
import com.business.goter.data.RechargeRequest
import com.business.goter.ui.AppViewModel
import com.business.goter.ui.PendingPayment
import kotlin.math.ceil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Slate text colours; CoInk, CoMuted and CoDark are internal so other files in the module can use
 * them, while CoFaint is private and used here only by SectionLabel.
 */
internal val CoInk = Color(0xFF1E293B)
internal val CoMuted = Color(0xFF64748B)
private val CoFaint = Color(0xFF94A3B8)
internal val CoDark = Color(0xFF1A1A2E)

/**
 * Payment checkout for the pending recharge or bill payment.
 * The wallet method submits the order directly; the "tez" method hands the
 * order amount off to a UPI top-up instead.
 */
@Composable
fun PaymentCheckoutScreen(
    vm: AppViewModel,
    onBack: () -> Unit,
    onDone: () -> Unit,
    onUpiTopUp: (Int) -> Unit,
) {
    // Read on every recomposition, so once vm.pending is set to null the next pass takes the
    // early-return branch.
    val p = vm.pending
    val primary = MaterialTheme.colorScheme.primary
    val scope = rememberCoroutineScope()

    // The holder is kept alongside the delegated var because the holder itself is handed to the
    // content and onConfirm; both read and write the same state.
    val pinState = remember { mutableStateOf("") }
    var pin by pinState
    val payingState = remember { mutableStateOf(false) }
    var paying by payingState
    val payErrState = remember { mutableStateOf<String?>(null) }
    val resultState = remember { mutableStateOf<String?>(null) }
    var resultMsg by resultState
    // Starts as "wallet"; only the exact string "tez" switches to the UPI path.
    val methodState = remember { mutableStateOf("wallet") }
    var method by methodState
    // Set only by the Done button, so a null pending after a finished payment is told apart from
    // opening checkout with nothing pending.
    var finishing by remember { mutableStateOf(false) }

    if (p == null) {
        // After a finished payment onDone has already navigated away.
        if (!finishing) {
            // Runs onBack once as an effect instead of calling it during composition on every
            // recomposition.
            LaunchedEffect(Unit) { onBack() }
        }
        // Returning here also skips the dashboard load below and the whole layout.
        return
    }
    // Keyed on Unit, so the dashboard is reloaded once each time this screen enters composition,
    // refreshing the balance shown.
    LaunchedEffect(Unit) { vm.loadDashboard() }

    // Until the dashboard loads the balance counts as 0.0. With balance 100.0 and amount 149.75,
    // after is -49.75, insuf is true and the wallet path cannot pay.
    val balance = vm.dashboard?.balance ?: 0.0
    val after = balance - p.amount
    val insuf = after < 0.0
    val isTez = method == "tez"

    /** UPI ("tez") needs neither balance nor MPIN; a wallet payment needs enough
     *  balance, an available operator and, when required, an MPIN of 4+ digits. */
    val canPay = !paying &&
        (isTez || (!insuf && p.downMessage == null && (!p.requirePin || pin.length >= 4)))

    BrandScaffold(title = "Checkout", onBack = onBack) { pad ->
        Column(
            Modifier.padding(pad).fillMaxSize().background(Color(0xFFF4F6F9))
                .verticalScroll(rememberScrollState()).padding(16.dp),
        ) {
            Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp), color = Color.White, shadowElevation = 3.dp) {
                // Every argument is positional, so the order must match PaymentCheckoutContent's
                // parameters; payErrState and resultState share a type, and swapping them would
                // still compile.
                PaymentCheckoutContent(
                    primary, p, insuf, isTez, methodState, balance, after, pinState, payErrState, onBack,
                    onUpiTopUp, scope, vm, canPay, payingState, resultState,
                )
            }
        }
    }

    /** Result dialog after a successful submission. Confirming closes the
     *  dialog and leaves checkout. */
    resultMsg?.let { msg ->
        AlertDialog(
            onDismissRequest = { }, // must confirm via the button
            shape = RoundedCornerShape(18.dp),
            icon = { Icon(Icons.Default.CheckCircle, null) },
            title = { Text(if (p.service == "bbps") "Bill Payment" else "Recharge") },
            text = { Text(msg) },
            confirmButton = {
                TextButton(onClick = {
                    finishing = true
                    resultMsg = null
                    onDone()
                    vm.pending = null // order started — clear checkout state
                }) { Text("Done") }
            },
        )
    }
}

/** UPI hands the order amount to a top-up; the wallet submits the order. */
internal fun onConfirm(
    isTez: Boolean, onUpiTopUp: (Int) -> Unit, p: PendingPayment, scope: CoroutineScope,
    payErr: MutableState<String?>, vm: AppViewModel, paying: MutableState<Boolean>,
    pin: MutableState<String>, result: MutableState<String?>,
) {
    // The UPI path leaves payErr and paying untouched and starts no request.
    if (isTez) {
        // The route carries whole rupees, so 149.75 is rounded up to 150 to cover the order.
        onUpiTopUp(ceil(p.amount).toInt())
        return
    }
    // Clears the message from an earlier failed attempt before the new one.
    payErr.value = null
    // Runs in the screen's composition scope, so leaving the screen cancels the request; the
    // finally block still runs on cancellation.
    scope.launch {
        // Set inside the coroutine; while true, canPay is false, which blocks a second submission
        // through it.
        paying.value = true
        try {
            // A blank PIN such as "" or "   " is sent as null rather than as text.
            val req = RechargeRequest(
                operatorId = p.operatorCode,
                number = p.number,
                amount = p.amount,
                circle = p.circle,
                optional1 = p.optional1,
                apiMpin = pin.value.ifBlank { null },
                refid = p.refid,
            )
            // Only the service "bbps" goes to the bill endpoint; every other value goes to
            // recharge.
            val r = if (p.service == "bbps") ApiClient.service.bbps(req) else ApiClient.service.recharge(req)
            // Both checks must pass: a response with success true but data status "FAILED" is an
            // error, while a null data counts as success.
            if (r.success && r.data?.status != "FAILED") {
                result.value = r.message ?: "Submitted"
                // Refreshes balance and history so they reflect the new order before the dialog is
                // confirmed.
                vm.loadDashboard()
                vm.loadHistory()
            } else {
                // Falls back to a fixed message when the server sends none.
                payErr.value = r.message ?: "Payment failed."
            }
        } catch (e: Exception) {
            // An HTTP error shows the server's message; any other exception shows the network
            // wording.
            payErr.value = vm.apiError(e)
        } finally {
            // Resets on success, on server failure and on exception alike.
            paying.value = false
        }
    }
}

/* ───── shared layout pieces ───── */

@Composable
internal fun SectionLabel(t: String) {
    // Labels are always shown upper-cased, so callers may pass any case.
    Text(
        t.uppercase(),
        color = CoFaint,
        fontSize = 11.sp,
        fontWeight = FontWeight.ExtraBold,
        letterSpacing = 0.5.sp,
        modifier = Modifier.padding(bottom = 6.dp),
    )
}

/**
 * One selectable payment method row: selected drives the background, border colour and trailing
 * icon, and the row's click honours enabled.
 */
@Composable
internal fun MethodOption(
    selected: Boolean,
    enabled: Boolean,
    title: String,
    iconGradient: List<Color>,
    icon: ImageVector,
    primary: Color,
    onClick: () -> Unit,
    detail: @Composable () -> Unit,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(if (selected) Color(0xFFEEF2FF) else Color.White)
            .border(1.5.dp, if (selected) primary else Color(0xFFE2E8F0), RoundedCornerShape(12.dp))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(13.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The radio button calls the same onClick as the row.
        RadioButton(selected = selected, onClick = onClick, colors = RadioButtonDefaults.colors(selectedColor = primary))
        Box(
            Modifier.size(40.dp).clip(RoundedCornerShape(11.dp)).background(Brush.linearGradient(iconGradient)),
            contentAlignment = Alignment.Center,
        ) { Icon(icon, null, tint = Color.White, modifier = Modifier.size(21.dp)) }
        Spacer(Modifier.width(12.dp))
        // The weight gives the text column all remaining width, keeping the trailing icon at the
        // row's end.
        Column(Modifier.weight(1f)) {
            Text(title, color = CoInk, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold)
            Spacer(Modifier.height(2.dp))
            detail()
        }
        Spacer(Modifier.width(8.dp))
        Icon(
            if (selected) Icons.Default.CheckCircle else Icons.Default.ArrowCircleRight,
            null,
            tint = if (selected) primary else Color(0xFFCBD5E1),
            modifier = Modifier.size(22.dp),
        )
    }
}

@Composable
internal fun Banner(text: String, bg: Color, fg: Color) {
    // A rounded strip with an outline error icon and message, both tinted with fg over bg.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(bg).padding(11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Default.ErrorOutline, null, tint = fg, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(7.dp))
        Text(text, color = fg, fontSize = 12.sp)
    }
}
