/*
 * Sends one fund transfer or reversal for a member and writes the outcome into the Compose states
 * the screen reads. On success it passes the server's balance to patchMember, reloads the
 * dashboard, shows a toast and clears fundMember; otherwise err gets the message.
 */
package com.business.goter.ui.screens

import androidx.compose.runtime.MutableState
import com.business.goter.data.ApiClient
import com.business.goter.data.DownlineStats
import com.business.goter.data.FundMoveRequest
import com.business.goter.data.Member
import com.business.goter.ui.AppViewModel

// Adds funds to (or debits funds from) a downline member, then updates the list and dashboard.
internal suspend fun downlineFundMove(
    amt: Double,
    isAdd: Boolean,
    m: Member,
    vm: AppViewModel,
    pin: MutableState<String>,
    note: MutableState<String>,
    members: MutableState<List<Member>>,
    stats: MutableState<DownlineStats?>,
    toast: MutableState<String>,
    fundMember: MutableState<Member?>,
    err: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        // A blank note is sent as null instead of an empty string.
        val req = FundMoveRequest(amt, pin.value, note.value.takeUnless { it.isBlank() })
        val res = if (isAdd) ApiClient.service.downlineTransfer(m.id, req) else ApiClient.service.downlineReverse(m.id, req)
        if (res.success) {
            patchMember(members, stats, m.id, balance = res.member_balance)
            vm.loadDashboard()
            toast.value = res.message ?: "Done"
            fundMember.value = null
        } else err.value = res.message ?: "Failed."
    } catch (_: Exception) {
        err.value = "Network error. Try again."
    } finally {
        // This runs after success, failure and exceptions alike, so the label's spinner stops in
        // every case.
        busy.value = false
    }
}
