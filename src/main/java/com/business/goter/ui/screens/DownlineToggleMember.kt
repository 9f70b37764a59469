/*
 * Asks the server to flip a member's active flag and passes the returned flag, not a locally
 * negated one, to patchMember. Success shows a toast and clears toggleMember; a failed response or
 * any exception sets err, and busy is reset in every case.
 */
package com.business.goter.ui.screens

import androidx.compose.runtime.MutableState
import com.business.goter.data.ApiClient
import com.business.goter.data.DownlineStats
import com.business.goter.data.Member

// Switches a downline member between active and inactive.
internal suspend fun downlineToggleMember(
    m: Member,
    members: MutableState<List<Member>>,
    stats: MutableState<DownlineStats?>,
    toast: MutableState<String>,
    toggleMember: MutableState<Member?>,
    err: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        val res = ApiClient.service.downlineToggle(m.id)
        if (res.success) {
            patchMember(members, stats, m.id, active = res.active)
            toast.value = res.message ?: "Updated"
            toggleMember.value = null
        } else err.value = res.message ?: "Failed."
    } catch (_: Exception) {
        err.value = "Network error. Try again."
    } finally {
        busy.value = false
    }
}
