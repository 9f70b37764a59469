package com.business.goter.data

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.FragmentActivity

/**
 * Hands an add-money order to a UPI app on the phone (a upi://pay intent) and reads its answer,
 * the UPI "response" extra such as "txnId=..&responseCode=00&Status=SUCCESS&ApprovalRefNo=..".
 */
object TezPay {
    fun start(
        activity: FragmentActivity,
        order: AddMoneyData,
        onSuccess: (AddMoneyData, String) -> Unit,
        onFailure: (AddMoneyData, String) -> Unit,
        onPending: () -> Unit,
    ) {
        // am gets two decimals; an order amount of 500 becomes "500.00".
        val uri = Uri.parse("upi://pay").buildUpon()
            .appendQueryParameter("pa", order.vpa)
            .appendQueryParameter("pn", order.payee)
            .appendQueryParameter("tr", order.order_id)
            .appendQueryParameter("tn", "Wallet top-up ${order.order_id}")
            .appendQueryParameter("am", "%.2f".format(order.amount.toDouble()))
            .appendQueryParameter("cu", "INR")
            .build()
        // Declared first so that the callback can unregister the very launcher it belongs to.
        lateinit var launcher: ActivityResultLauncher<Intent>
        // Registering on the registry directly, without a lifecycle owner, is allowed at any time,
        // unlike registerForActivityResult. The catch is that the caller must unregister it.
        launcher = activity.activityResultRegistry.register(
            "tezpay-${order.order_id}", ActivityResultContracts.StartActivityForResult()
        ) { result ->
            launcher.unregister()
            // A missing result intent or extra gives an empty string. That parses to no fields, so
            // the answer ends up in the null-status failure.
            val answer = result.data?.getStringExtra("response").orEmpty()
            // "txnId=T1&Status=SUCCESS&ApprovalRefNo=R9" becomes txnid→T1, status→success's value
            // SUCCESS, approvalrefno→R9. limit = 2 keeps any '=' inside a value, and pieces
            // without '=' are dropped.
            val fields = answer.split('&').map { it.split('=', limit = 2) }
                .filter { it.size == 2 }.associate { it[0].lowercase() to it[1] }
            // Uppercasing the status lets "Success" match. Any other status fails with the
            // response code, or with the status itself: status FAILURE and no code gives "UPI
            // payment failed (FAILURE).".
            when (fields["status"]?.uppercase()) {
                "SUCCESS" -> {
                    // Takes ApprovalRefNo first, then txnRef, then txnId, and finally an empty
                    // string.
                    val utr = fields["approvalrefno"] ?: fields["txnref"] ?: fields["txnid"] ?: ""
                    // Storing the reference on the order gives onSuccess and any later confirm the
                    // same value.
                    order.utr = utr
                    onSuccess(order, utr)
                }
                "SUBMITTED", "PENDING" -> onPending()
                // No status field at all reports failure with an empty message.
                null -> onFailure(order, "")
                else -> onFailure(order, "UPI payment failed (${fields["responsecode"] ?: fields["status"]}).")
            }
        }
        try {
            launcher.launch(Intent(Intent.ACTION_VIEW, uri))
        } catch (_: ActivityNotFoundException) {
            // The callback will never run for a launch that failed, so the launcher is released
            // here.
            launcher.unregister()
            onFailure(order, "No UPI app found on this phone.")
        }
    }
}
