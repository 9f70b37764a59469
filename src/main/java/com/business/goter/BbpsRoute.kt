/*
 * Shows BbpsScreen for a navigation entry, passing the shared view model and three
 * NavHostController callbacks: pop back, go to a route string the screen supplies, or go to "pay".
 */
package com.business.goter

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.business.goter.ui.AppViewModel
import com.business.goter.ui.screens.BbpsScreen

//------------------------------------------------------------
//BBPS
//------------------------------------------------------------
internal class BbpsRoute(
    private val vm: AppViewModel,
    private val nav: NavHostController
) {
    @Composable
    fun AnimatedContentScope.Content(it: NavBackStackEntry) {
        // Keyed on nav, remember hands the screen the same lambdas across recompositions; the
        // trailing Unit drops popBackStack's Boolean result.
        val onBack = remember(nav) { { nav.popBackStack(); Unit } }
        val onNavigate = remember(nav) { { route: String -> nav.navigate(route); Unit } }
        val onPay = remember(nav) { { nav.navigate("pay"); Unit } }
        BbpsScreen(vm = vm, onBack = onBack, onNavigate = onNavigate, onPay = onPay)
    }
}
