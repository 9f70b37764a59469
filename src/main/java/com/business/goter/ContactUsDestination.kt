/*
 * Renders the contact screen with the shared view model, a back action, and a callback that
 * forwards any route string the screen supplies straight to the controller.
 */
package com.business.goter

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.business.goter.ui.AppViewModel
import com.business.goter.ui.screens.ContactUsScreen

internal class ContactUsDestination(private val vm: AppViewModel, private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        ContactUsScreen(vm, { nav.popBackStack() }, { dest -> nav.navigate(dest) })
    }
}
