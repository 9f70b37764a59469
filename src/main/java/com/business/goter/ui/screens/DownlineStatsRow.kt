/*
 * Shows a row of three stat cards inside a lazy list item, reading two shared mutable states each
 * time it composes. When a DownlineStats is loaded, its figures are used. Otherwise each card
 * computes its own figure from the member list.
 */
package com.business.goter.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.business.goter.data.DownlineStats
import com.business.goter.data.Member

/**
 * Holds the states rather than their values, so reading .value inside Render makes the row
 * recompose whenever the owner replaces either one.
 */
internal class DownlineStatsRow(
    private val statsState: MutableState<DownlineStats?>,
    private val membersState: MutableState<List<Member>>,
) {
    @Composable
    fun LazyItemScope.Render() {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 12.dp, top = 12.dp, end = 12.dp, bottom = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Without loaded stats, the figures are derived from the member list.
            val ds = statsState.value
            // The fallback count is the list size, so an empty list shows "0".
            StatCard(Modifier.weight(1f), "Members", (ds?.total ?: membersState.value.size).toString(), Ink)
            StatCard(
                Modifier.weight(1f), "Active",
                (ds?.active ?: membersState.value.count { it.active }).toString(), ActiveGreen
            )
            // A weight of 1.3 gives this card 1.3/3.3 of the width left after the two 10dp gaps.
            // The "%,.0f" pattern groups thousands and rounds to whole units, so in an English
            // locale 12345.6 becomes "₹12,346".
            StatCard(
                Modifier.weight(1.3f), "Team Balance",
                "₹" + "%,.0f".format(ds?.balance ?: membersState.value.sumOf { it.balance }), Color(0xFF0891B2)
            )
        }
    }
}
