/*
 * Shows PaymentCheckoutScreen with three navigation callbacks: back pops one entry, done unwinds
 * to "home", and a UPI top-up pushes a checkout route carrying the amount.
 */
package com.business.goter

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.business.goter.ui.AppViewModel
import com.business.goter.ui.screens.PaymentCheckoutScreen

//------------------------------------------------------------
//PAYMENT & CHECKOUT
//------------------------------------------------------------
internal class PaymentCheckoutRoute(
    private val vm: AppViewModel,
    private val nav: NavHostController
) {
    @Composable
    fun AnimatedContentScope.Content(it: NavBackStackEntry) {
        val onBack = remember(nav) { { nav.popBackStack(); Unit } }
        // Pops every entry above "home" but keeps "home" itself; if "home" is not on the stack,
        // nothing is popped.
        val onBackToHome = remember(nav) { { nav.popBackStack("home", inclusive = false); Unit } }
        // The amount goes into the route path, so 500 becomes "checkout/500".
        val onCheckout = remember(nav) { { amt: Int -> nav.navigate("checkout/$amt"); Unit } }
        PaymentCheckoutScreen(
            vm = vm,
            onBack = onBack,
            onDone = onBackToHome,
            onUpiTopUp = onCheckout
        )
    }
}
