/*
 * Renders the forgot-password screen as a navigation destination, passing the shared model and
 * wiring both exit callbacks to the navigation controller.
 */
package com.business.goter

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.business.goter.ui.AppViewModel
import com.business.goter.ui.screens.ForgotPasswordScreen

internal class ForgotPasswordRoute(
    private val model: AppViewModel,
    private val nav: NavHostController,
) {

    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        ForgotPasswordScreen(
            model = model,
            onBack = { nav.popBackStack() },
            onBackToLogin = { nav.popBackStack() },
        )
    }
}
