/*
 * Renders the complaints screen as a navigation destination whose only callback pops the back
 * stack.
 */
package com.business.goter

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.business.goter.ui.screens.ComplaintsScreen

internal class ComplaintsDestination(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Back returns to the entry below this one on the stack.
        ComplaintsScreen({ nav.popBackStack() })
    }
}
