/*
 * Hosts HistoryScreen as a navigation destination. Its only action, back, pops the current entry.
 * The animation scope and back-stack entry are not used.
 */
package com.business.goter

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.business.goter.ui.screens.HistoryScreen

class HistoryDestination(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        HistoryScreen(onBack = { nav.popBackStack() })
    }
}
