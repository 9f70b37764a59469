/*
 * Hosts the wallet screen with the shared view model. Back pops the current entry, and add-money
 * pushes the addmoney route, which leads on to checkout.
 */
package com.business.goter

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.business.goter.ui.AppViewModel
import com.business.goter.ui.screens.WalletScreen

class WalletDestination(private val vm: AppViewModel, private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        WalletScreen(vm, onBack = { nav.popBackStack() }, onAddMoney = { nav.navigate("addmoney") })
    }
}
