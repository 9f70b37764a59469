/*
 * Renders the KYC screen as a navigation destination; it takes no model, and its only callback
 * pops the current entry off the back stack.
 */
package com.business.goter

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.business.goter.ui.screens.KycScreen

internal class KycRoute(
    private val nav: NavHostController,
) {

    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        KycScreen(onBack = { nav.popBackStack() })
    }
}
