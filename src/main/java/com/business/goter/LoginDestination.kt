/*
 * Renders the login screen with the shared view model and callbacks for the home, forgot and
 * register routes.
 */
package com.business.goter

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.business.goter.ui.AppViewModel
import com.business.goter.ui.screens.LoginScreen

internal class LoginDestination(private val vm: AppViewModel, private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Going home removes login from the stack, so back can't return to it; forgot and register
        // stack on top.
        LoginScreen(vm,
            { nav.navigate("home") { popUpTo("login") { inclusive = true } } },
            { nav.navigate("forgot") },
            { nav.navigate("register") })
    }
}
