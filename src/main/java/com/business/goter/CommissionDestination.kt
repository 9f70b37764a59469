/*
 * Renders the commission screen as a navigation destination, giving it a back action bound to the
 * shared controller.
 */
package com.business.goter

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.business.goter.ui.screens.CommissionScreen

internal class CommissionDestination(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Popping returns to whichever entry sits beneath this one.
        CommissionScreen({ nav.popBackStack() })
    }
}
