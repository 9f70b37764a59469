/*
 * Renders the profile screen as a navigation destination; back pops the stack, chosen routes are
 * pushed as given, and logout runs the same model-then-login sequence as HomeRoute.
 */
package com.business.goter

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.business.goter.ui.AppViewModel
import com.business.goter.ui.screens.ProfileScreen

/**
 * The model is held only for logout; ProfileScreen itself receives no model.
 */
internal class ProfileRoute(
    private val nav: NavHostController,
    private val model: AppViewModel,
) {

    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        ProfileScreen(
            onBack = { nav.popBackStack() },
            onNavigate = { route -> nav.navigate(route) },
            onLogout = {
                model.logout()
                nav.navigate("login") { popUpTo(0) }
            },
        )
    }
}
