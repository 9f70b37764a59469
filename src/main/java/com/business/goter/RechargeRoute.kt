/*
 * Shows RechargeScreen for a navigation entry, reading the recharge type from the entry's
 * arguments and sending checkout to the "pay" route.
 */
package com.business.goter

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.business.goter.ui.AppViewModel
import com.business.goter.ui.screens.RechargeScreen

//------------------------------------------------------------
//RECHARGE
//------------------------------------------------------------
internal class RechargeRoute(
    private val vm: AppViewModel,
    private val nav: NavHostController
) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        // Falls back to "Mobile" when the entry has no arguments or no "type" string, so the
        // screen always gets a non-null type.
        val type = entry.arguments?.getString("type") ?: "Mobile"
        val onBack = remember(nav) { { nav.popBackStack(); Unit } }
        val onPay = remember(nav) { { nav.navigate("pay"); Unit } }
        RechargeScreen(vm = vm, type = type, onBack = onBack, onCheckout = onPay)
    }
}
