/*
 * Renders a review-and-pay screen for a pending payment: a gradient header, the payment's
 * label/value rows and payable amount, a choice between wallet and UPI/QR, an optional PIN field,
 * error banners, and Back/Pay buttons. State is hoisted. The caller owns method, pin, payErr,
 * paying and result as MutableState and passes in derived values such as insuf, isTez, canPay,
 * balance and after. This code reads those values and writes only the user's method choice and PIN
 * back. The Pay button hands the payment, callbacks and state holders to onConfirm, while
 * payButtonContent swaps the button label for a spinner whenever paying is true.
 */
package com.business.goter.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.QrCode2
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.business.goter.ui.AppViewModel
import com.business.goter.ui.PendingPayment
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun PaymentCheckoutContent(
    primary: Color, payment: PendingPayment,
    insuf: Boolean, isTez: Boolean, method: MutableState<String>, balance: Double, after: Double,
    pin: MutableState<String>, payErr: MutableState<String?>, onBack: () -> Unit,
    onUpiTopUp: (Int) -> Unit,
    scope: CoroutineScope, vm: AppViewModel, canPay: Boolean,
    paying: MutableState<Boolean>, result: MutableState<String?>,
) {
    Column {
        Column(
            Modifier.fillMaxWidth()
                .background(Brush.linearGradient(listOf(CoDark, primary)))
                .padding(18.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.VerifiedUser, null, Modifier.size(18.dp), tint = Color.White)
                Spacer(Modifier.width(8.dp))
                Text("Review & Pay", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
            }
            Text("Confirm karne se pehle details verify karein", Modifier.padding(top = 3.dp),
                color = Color.White.copy(alpha = 0.85f), fontSize = 12.sp)
        }
        Column(Modifier.padding(18.dp)) {
            SectionLabel("Transaction Details")
            // Each entry of payment.rows is destructured into a label and a value, and each one
            // gets its own row followed by a divider.
            payment.rows.forEach { (label, value) ->
                Row(Modifier.fillMaxWidth().padding(vertical = 9.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Text(label, Modifier.weight(1f), color = CoMuted, fontSize = 12.5.sp)
                    // A blank value shows as an em dash, so the row keeps a visible right-hand
                    // side.
                    Text(value.ifBlank { "—" }, Modifier.padding(start = 12.dp), color = CoInk,
                        fontSize = 13.5.sp, fontWeight = FontWeight.Bold)
                }
                HorizontalDivider(color = Color(0xFFF1F5F9))
            }
            Row(Modifier.fillMaxWidth().padding(top = 14.dp, bottom = 4.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Text("Payable Amount", Modifier.weight(1f), color = CoInk, fontSize = 13.5.sp,
                    fontWeight = FontWeight.ExtraBold)
                // The format uses grouping and two decimals, the same as rupee(), so 1234.5
                // appears as ₹1,234.50.
                Text("₹" + "%,.2f".format(payment.amount), color = primary, fontSize = 24.sp,
                    fontWeight = FontWeight.Black)
            }

            Spacer(Modifier.height(10.dp))
            SectionLabel("Payment Method")
            // The method key strings are "wallet" and "tez". Selection compares method.value
            // against them, and tapping an option writes its key back into the shared state.
            MethodOption(method.value == "wallet", true, "Wallet Balance",
                listOf(primary, Color(0xFF06B6D4)), Icons.Default.AccountBalanceWallet, primary,
                { method.value = "wallet" }) {
                // The after value is clamped at zero for display, so an after of -50.0 shows as
                // ₹0.00 rather than a negative balance.
                CardText("Bal: ${rupee(balance)} → After: ${rupee(after.coerceAtLeast(0.0))}",
                    size = 10.5.sp, color = CoMuted, modifier = Modifier.padding(top = 2.dp))
            }
            // The shortfall warning needs both insuf and a wallet selection, so switching to
            // UPI/QR hides it.
            if (insuf && method.value == "wallet") {
                Spacer(Modifier.height(10.dp))
                Banner("Wallet balance kam hai. Neeche UPI / QR se pay karein, ya Add Money karein.",
                    Color(0xFFFEF2F2), Color(0xFFDC2626))
            }

            Spacer(Modifier.height(10.dp))
            MethodOption(method.value == "tez", true, "Pay via UPI / QR",
                listOf(Color(0xFF16A34A), Color(0xFF06B6D4)), Icons.Default.QrCode2, primary,
                { method.value = "tez" }) { CardText("Scan & pay via secure QR / UPI checkout", size = 10.5.sp, color = CoMuted,
                    modifier = Modifier.padding(top = 2.dp)) }
            // The red banner appears only when payment.downMessage is non-null.
            payment.downMessage?.let { dm ->
                Spacer(Modifier.height(10.dp))
                Banner(dm, Color(0xFFFEECEC), Color(0xFFB91C1C))
            }

            // The PIN field depends on isTez from the caller, not on method.value, and it appears
            // only when the payment also sets requirePin.
            if (!isTez && payment.requirePin) {
                Spacer(Modifier.height(14.dp))
                SectionLabel("Transaction PIN")
                // Input is reduced to digits and then cut to four characters, so pasting "12a345"
                // stores "1234".
                OutlinedTextField(pin.value, { pin.value = it.filter { c -> c.isDigit() }.take(4) },
                    modifier = Modifier.fillMaxWidth(), placeholder = { CardText("4-digit PIN") },
                    leadingIcon = { Icon(Icons.Default.Lock, null, tint = primary) },
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    singleLine = true, shape = RoundedCornerShape(12.dp))
            }
            // Any message in payErr shows as a banner above the buttons. It stays visible until
            // the state holder is cleared elsewhere.
            payErr.value?.let { e -> Spacer(Modifier.height(12.dp)); Banner(e, Color(0xFFFEECEC), Color(0xFFB91C1C)) }

            Spacer(Modifier.height(20.dp))
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                // Back is both disabled and guarded inside its click handler while paying is true,
                // so leaving mid-payment is blocked twice.
                OutlinedButton(onClick = { if (!paying.value) onBack() }, Modifier.weight(1f).height(50.dp),
                    enabled = !paying.value, shape = RoundedCornerShape(12.dp)) { CardText("Back") }
                Spacer(Modifier.width(12.dp))
                // Enablement follows canPay alone. The click forwards isTez, the top-up callback,
                // the payment, the scope, the view model and the state holders to onConfirm.
                Button(onClick = {
                        onConfirm(isTez, onUpiTopUp, payment, scope, payErr, vm, paying, pin, result)
                    },
                    Modifier.weight(2f).height(50.dp),
                    enabled = canPay, shape = RoundedCornerShape(12.dp)) { payButtonContent(isTez, paying) }
            }

        }
    }
}

/** Plain text in this card's sizes; the colour follows the surrounding content unless given. */
@Composable
internal fun CardText(text: String, size: TextUnit = 13.sp, color: Color = Color.Unspecified, modifier: Modifier = Modifier) =
    Text(text, modifier, color = color, fontSize = size)

/** Two decimals with grouping, e.g. 1234.5 gives "₹1,234.50". */
internal fun rupee(amount: Double) = "₹" + "%,.2f".format(amount)

/**
 * Emits the Pay button's inner content. The spinner-and-"Processing…" state takes priority
 * whenever paying is true, whatever the payment method.
 */
@Composable
internal fun payButtonContent(isTez: Boolean, paying: MutableState<Boolean>) {
    if (paying.value) {
        CircularProgressIndicator(Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
        Spacer(Modifier.width(8.dp))
        CardText("Processing…", size = 14.sp)
    } else {
        // When not paying, the icon and label follow isTez: a QR icon with "Pay via UPI", or a
        // lock with "Confirm & Pay".
        Icon(if (isTez) Icons.Default.QrCode2 else Icons.Default.Lock, null, Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        CardText(if (isTez) "Pay via UPI" else "Confirm & Pay", size = 14.sp)
    }
}
