/*
 * Shows checkout for an amount read from the route. Finishing pops every entry above home, so home
 * is left on top.
 */
package com.business.goter

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.business.goter.ui.AppViewModel
import com.business.goter.ui.screens.CheckoutScreen

class CheckoutDestination(private val vm: AppViewModel, private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // A missing or non-numeric argument gives 0. For example, "12a" or no argument at all
        // gives 0, while "500" gives 500.
        val amt = entry.arguments?.getString("amount")?.toIntOrNull() ?: 0
        CheckoutScreen(vm, amt, onBack = { nav.popBackStack() }, onDone = { nav.popBackStack("home", false) })
    }
}
