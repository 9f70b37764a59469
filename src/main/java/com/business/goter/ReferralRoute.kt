/*
 * Renders the referral screen as a navigation destination, passing the shared model and the
 * appName string through positionally and mapping back to a single pop of the back stack.
 */
package com.business.goter

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.business.goter.ui.AppViewModel
import com.business.goter.ui.screens.ReferralScreen

internal class ReferralRoute(
    private val model: AppViewModel,
    private val appName: String,
    private val nav: NavHostController,
) {

    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        ReferralScreen(model, appName, onBack = { nav.popBackStack() })
    }
}
