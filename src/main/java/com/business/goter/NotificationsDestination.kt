/*
 * Renders the notifications screen with the shared view model and a back action that pops the
 * navigation controller's stack.
 */
package com.business.goter

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.business.goter.ui.AppViewModel
import com.business.goter.ui.screens.NotificationsScreen

internal class NotificationsDestination(private val vm: AppViewModel, private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The screen gets only a pop action, never the controller itself.
        NotificationsScreen(vm, { nav.popBackStack() })
    }
}
