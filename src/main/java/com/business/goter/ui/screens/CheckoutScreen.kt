/*
 * Runs a wallet top-up for a fixed amount. The screen first asks the server to create a payment
 * order, then hands that order to TezPay.start and turns whichever outcome callback fires into a
 * status string. The Compose state order, creating, status and message is shared between two
 * effects and the view. The first effect fills order or message; the second fires once order has
 * an id. The when block checks status first and only then creating and order. On success
 * creditWallet runs in the screen's coroutine scope, confirming the order and reloading the
 * dashboard through the view model.
 */
package com.business.goter.ui.screens

import androidx.compose.foundation.background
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.FragmentActivity
import com.business.goter.data.AddMoneyConfirmRequest
import com.business.goter.data.AddMoneyData
import com.business.goter.data.AddMoneyRequest
import com.business.goter.data.ApiClient
import com.business.goter.data.TezPay
import com.business.goter.ui.AppViewModel
import kotlinx.coroutines.launch

@Composable
fun CheckoutScreen(vm: AppViewModel, amount: Int, onBack: () -> Unit, onDone: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // A context that is not a FragmentActivity gives null here, and the second effect then never
    // starts the payment, so the screen stays on the "Opening secure payment…" loader.
    val activity = ctx as? FragmentActivity
    val primary = MaterialTheme.colorScheme.primary
    val dark = Color(0xFF12172B)

    // Stays null when the create request throws or returns success = false, which the else-branch
    // of the view reads as the error case.
    var order by remember { mutableStateOf<AddMoneyData?>(null) }
    // Starts true so the first frame shows "Preparing payment…" instead of briefly showing the
    // error view before the request has even begun.
    var creating by remember { mutableStateOf(true) }
    // status drives the result view: null → loading/ready, SUCCESS/FAILED/PENDING → done.
    var status by remember { mutableStateOf<String?>(null) }
    // Before payment this carries the server or local error text; after a callback it carries the
    // outcome text shown under the result title.
    var message by remember { mutableStateOf<String?>(null) }

    // 1) Ask the server to create the TezPay order for `amount`.
    LaunchedEffect(Unit) {
        creating = true
        try {
            // On success = false the server's message is kept and order stays null, so the error
            // view shows that message.
            val r = ApiClient.service.addMoney(AddMoneyRequest(amount))
            if (r.success) order = r.data else message = r.message
        } catch (e: Exception) {
            // Network or parsing failures replace any server text with this fixed prompt.
            message = "Could not start payment. Try again."
        } finally {
            // Cleared on every path so the view can leave the "Preparing" loader whether the
            // request succeeded, failed or threw.
            creating = false
        }
    }

    // 2) As soon as we have the order, open TezPay.
    LaunchedEffect(order?.order_id) {
        val o = order
        if (o != null && activity != null) {
            // Of the three callbacks, the first sets SUCCESS and shows its second argument as the
            // UTR, the second sets FAILED with its second argument as the reason, and the trailing
            // lambda sets PENDING.
            TezPay.start(
                activity, o,
                { _, utr ->
                    status = "SUCCESS"; message = "Payment successful. UTR: $utr"
                    // Status is set before this call finishes, so the success view appears while
                    // the wallet is still being credited; the remembered scope cancels the call if
                    // the screen leaves composition.
                    scope.launch { creditWallet(o, vm) }
                },
                { _, reason ->
                    status = "FAILED"; message = reason.ifBlank { "Payment failed or cancelled." }
                }
            ) {
                status = "PENDING"; message = "Payment pending — hum confirm hote hi credit kar denge."
            }
        }
    }

    BrandScaffold("Payment", onBack) { p ->
        Column(Modifier.padding(p).fillMaxSize().background(Color(0xFFF4F6FB)).padding(16.dp)) {
            Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp), color = dark) {
                PaymentSurfaceContent(dark, primary, amount)
            }

            // Status takes priority over the loading state; nothing resets it to null, so once a
            // callback fires the result view stays.
            when (status) {
                "SUCCESS" -> ResultView(
                    Color(0xFFE6F4EA),
                    Icons.Default.CheckCircle,
                    Color(0xFF16A34A),
                    "Payment successful",
                    "₹${"%,d".format(amount)} added to your wallet",
                    onDone
                )
                "FAILED" -> ResultView(
                    Color(0xFFFEECEC),
                    Icons.Default.Cancel,
                    Color(0xFFDC2626),
                    "Payment failed",
                    message ?: "Payment cancelled or failed.",
                    onDone
                )
                "PENDING" -> ResultView(
                    Color(0xFFFFF7E6),
                    Icons.Default.Schedule,
                    Color(0xFFB45309),
                    "Payment pending",
                    message ?: "We'll credit your wallet once confirmed.",
                    onDone
                )
                else -> when {
                    // Order matters: creating is checked before order == null, otherwise the error
                    // view would flash while the request is still running; an existing order with
                    // no callback yet means the payment is opening.
                    creating -> LoadingView("Preparing payment…")
                    order == null -> {
                        ErrorView(message ?: "Online payment isn't available right now.")
                    }
                    else -> LoadingView("Opening secure payment…")
                }
            }
        }
    }
}

/**
 * A small spinner beside a status line, centred under the amount card.
 */
@Composable
private fun LoadingView(text: String) {
    Column(Modifier.fillMaxWidth().padding(top = 46.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
            Spacer(Modifier.width(10.dp))
            Text(text, color = Color(0xFF64748B))
        }
    }
}

/**
 * A red-tinted row with an icon for pre-payment failures; it offers no retry action.
 */
@Composable
private fun ErrorView(text: String) {
    Row(
        Modifier.fillMaxWidth()
            .padding(top = 20.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(Color(0xFFFEECEC))
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(Icons.Default.ErrorOutline, null, tint = Color(0xFFDC2626), modifier = Modifier.size(20.dp))
        Spacer(Modifier.width(10.dp))
        Text(text, color = Color(0xFFB91C1C), fontSize = 12.5.sp)
    }
}

/**
 * bg tints the circle behind the icon and tint colours the icon itself; the Done button calls
 * onDone for every status, including failed and pending.
 */
@Composable
private fun ResultView(bg: Color, icon: ImageVector, tint: Color, title: String, sub: String, onDone: () -> Unit) {
    Column(
        Modifier.fillMaxWidth().padding(top = 36.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(Modifier.size(82.dp).clip(CircleShape).background(bg), contentAlignment = Alignment.Center) {
            Icon(icon, null, tint = tint, modifier = Modifier.size(48.dp))
        }
        Spacer(Modifier.height(18.dp))
        Text(title, color = Ink, fontSize = 19.sp, fontWeight = FontWeight.Bold)
        Text(sub, color = Color(0xFF64748B), fontSize = 13.sp)
        Spacer(Modifier.height(26.dp))
        // The label comes from checkoutButtonLabel, which always reads "Done".
        Button(onClick = onDone, modifier = Modifier.fillMaxWidth().height(52.dp), shape = RoundedCornerShape(14.dp)) { checkoutButtonLabel() }
    }
}

/** The dark card on top: what is being paid and how. */
@Composable
private fun PaymentSurfaceContent(dark: Color, primary: Color, amount: Int) {
    // The same dark colour is also given to the enclosing Surface by the caller, so the card has
    // no visible edge between the two.
    Column(Modifier.fillMaxWidth().background(dark).padding(20.dp)) {
        Text("Add money to wallet", color = Color.White.copy(alpha = 0.75f), fontSize = 12.sp)
        // Uses the same "%,d" format as the success subtitle, so both show the amount identically.
        Text("₹${"%,d".format(amount)}", color = Color.White, fontSize = 30.sp, fontWeight = FontWeight.Black)
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.Lock, null, tint = primary, modifier = Modifier.size(14.dp))
            Spacer(Modifier.width(6.dp))
            Text("Secure UPI payment", color = Color.White.copy(alpha = 0.75f), fontSize = 12.sp)
        }
    }
}

@Composable
private fun checkoutButtonLabel() = Text("Done", fontWeight = FontWeight.Bold)

/** The server confirms the paid order with its UTR and credits the wallet; then the balance reloads. */
internal suspend fun creditWallet(order: AddMoneyData, vm: AppViewModel) {
    // Any exception from the confirm call is discarded and its response is not read, so
    // loadDashboard still runs afterwards.
    try { ApiClient.service.addMoneyConfirm(AddMoneyConfirmRequest(order.order_id, order.utr)) } catch (_: Exception) {}
    vm.loadDashboard()
}
