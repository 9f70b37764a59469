/*
 * Renders the home screen as a navigation destination, forwarding the shared model and turning its
 * navigate and logout callbacks into navigation controller calls.
 */
package com.business.goter

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.business.goter.ui.AppViewModel
import com.business.goter.ui.screens.HomeScreen

internal class HomeRoute(
    private val model: AppViewModel,
    private val nav: NavHostController,
) {

    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        HomeScreen(
            model      = model,
            onNavigate = { route -> nav.navigate(route) },
            onLogout   = {
                model.logout()
                nav.navigate("login") { popUpTo(0) }
            },
        )
    }
}
