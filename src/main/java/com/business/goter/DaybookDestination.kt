/*
 * Renders the daybook screen as a navigation destination; its sole callback pops the back stack,
 * returning to the previous entry.
 */
package com.business.goter

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.business.goter.ui.screens.DaybookScreen

internal class DaybookDestination(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        DaybookScreen({ nav.popBackStack() })
    }
}
