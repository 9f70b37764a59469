/*
 * Shows GooglePlayScreen for a navigation entry with the shared view model; back pops the stack
 * and checkout pushes the fixed "pay" route, the same target the BBPS and recharge routes use.
 */
package com.business.goter

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.business.goter.ui.AppViewModel
import com.business.goter.ui.screens.GooglePlayScreen

//------------------------------------------------------------
//GOOGLE PLAY
//------------------------------------------------------------
internal class GooglePlayRoute(
    private val vm: AppViewModel,
    private val nav: NavHostController
) {
    @Composable
    fun AnimatedContentScope.Content(it: NavBackStackEntry) {
        val onBack = remember(nav) { { nav.popBackStack(); Unit } }
        // Built again only when the controller instance changes.
        val onPay = remember(nav) { { nav.navigate("pay"); Unit } }
        GooglePlayScreen(vm = vm, onBack = onBack, onCheckout = onPay)
    }
}
