/*
 * Shows the splash screen with the app name and a logo. On login it moves to home or login,
 * depending on the view model's loggedIn flag.
 */
package com.business.goter

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.business.goter.ui.AppViewModel
import com.business.goter.ui.screens.SplashScreen

class SplashDestination(private val appName: String, private val vm: AppViewModel, private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The logo is logo_white if present, otherwise logo, otherwise logoUrl only if it is not
        // blank, otherwise null. Popping splash inclusively stops back from returning to it.
        SplashScreen(appName, vm.branding?.logo_white ?: vm.branding?.logo ?: vm.logoUrl.takeIf { it.isNotBlank() }, onLogin = { nav.navigate(if (vm.loggedIn) "home" else "login") { popUpTo("splash") { inclusive = true } } })
    }
}
