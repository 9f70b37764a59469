/*
 * Puts the add-money screen into navigation. Back pops the current entry, and a chosen amount is
 * written into the checkout route string.
 */
package com.business.goter

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.business.goter.ui.AppViewModel
import com.business.goter.ui.screens.AddMoneyScreen

class AddMoneyDestination(private val vm: AppViewModel, private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The amount is placed as text in the path, so the checkout destination has to parse it
        // back into a number.
        AddMoneyScreen(vm, onBack = { nav.popBackStack() }, onAmount = { amt -> nav.navigate("checkout/$amt") })
    }
}
