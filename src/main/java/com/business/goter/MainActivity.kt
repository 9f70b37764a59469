/*
 * Starts the app and gates it behind branding-driven update prompts. The activity initialises
 * Prefs and gets the AppViewModel. On a fresh start it may lock a saved session and loads
 * branding. It then composes the theme, UpdateGate and AppNav. AppNav hosts every route from
 * splash onward and sends the user to login whenever vm.loggedIn turns false. UpdateGate always
 * draws the app, then adds a dialog when the installed version code is behind the branding's
 * update info.
 */
package com.business.goter

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.DialogProperties
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.business.goter.ui.AppViewModel
import com.business.goter.ui.GoterTheme

/** The launcher activity: Prefs, the view model, the branding, then the app under its update gate. */
class MainActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Prefs.init(applicationContext)
        val vm = ViewModelProvider(this)[AppViewModel::class.java]
        // The bundle is null only on first creation; on recreation the view model from
        // ViewModelProvider is reused, so the lock and branding load are not repeated.
        if (savedInstanceState == null) {
            // With the fingerprint setting on, a saved session starts locked until the login screen unlocks it.
            if (Prefs.biometricEnabled && Prefs.isLoggedIn) vm.loggedIn = false
            vm.loadBranding()
        }
        setContent { GoterTheme(vm.primaryColor) { UpdateGate(vm) { AppNav(vm) } } }
    }
}

@Composable
fun AppNav(vm: AppViewModel) {
    val nav = rememberNavController()
    // The branding's app_name wins once loaded; until then the view model's own name is used.
    val appName = vm.branding?.app_name ?: vm.appName
    // Holds the previous loggedIn value across recompositions so the effect can spot a
    // true-to-false transition. It starts equal to the current value, so a session that starts
    // logged out does not trigger a jump away from splash.
    val wasLoggedIn = remember { mutableStateOf(vm.loggedIn) }

    // Whenever the session drops from logged-in to logged-out, go to Login and clear the back stack.
    LaunchedEffect(vm.loggedIn) {
        if (wasLoggedIn.value && !vm.loggedIn) {
            // popUpTo(0) clears the whole back stack, so Back cannot return to screens from the
            // ended session.
            nav.navigate("login") { popUpTo(0) }
        }
        wasLoggedIn.value = vm.loggedIn
    }

    NavHost(navController = nav, startDestination = "splash") {
        // Each destination object is invoked with the animated content scope and the
        // NavBackStackEntry, which carries path arguments such as {type} and {amount}.
        composable("splash") { SplashDestination(appName, vm, nav)(this, it) }
        composable("login") { LoginDestination(vm, nav)(this, it) }
        composable("register") { RegisterRoute(vm, nav)(this, it) }
        composable("forgot") { ForgotPasswordRoute(vm, nav)(this, it) }

        composable("home") { HomeRoute(vm, nav)(this, it) }
        composable("recharge/{type}") { with(RechargeRoute(vm, nav)) { Content(it) } }
        composable("bbps") { with(BbpsRoute(vm, nav)) { Content(it) } }
        composable("pay") { with(PaymentCheckoutRoute(vm, nav)) { Content(it) } }
        composable("googleplay") { with(GooglePlayRoute(vm, nav)) { Content(it) } }
        composable("dmt") { DmtDestination(nav)(this, it) }

        composable("addmoney") { AddMoneyDestination(vm, nav)(this, it) }
        composable("checkout/{amount}") { CheckoutDestination(vm, nav)(this, it) }
        composable("history") { HistoryDestination(nav)(this, it) }
        composable("wallet") { WalletDestination(vm, nav)(this, it) }

        composable("earnings") { EarningsDestination(nav)(this, it) }
        composable("commission") { CommissionDestination(nav)(this, it) }
        composable("daybook") { DaybookDestination(nav)(this, it) }

        composable("downline") { DownlineDestination(vm, nav)(this, it) }
        composable("complaints") { ComplaintsDestination(nav)(this, it) }
        composable("contact") { ContactUsDestination(vm, nav)(this, it) }
        composable("notifications") { NotificationsDestination(vm, nav)(this, it) }
        composable("kyc") { KycRoute(nav)(this, it) }
        composable("referral") { ReferralRoute(vm, appName, nav)(this, it) }
        composable("profile") { ProfileRoute(nav, vm)(this, it) }
    }
}

/**
 * Wraps the app content and shows the update prompt described by the branding's update info.
 * If force is set and the installed build is below min_code → a non-dismissible dialog. Below
 * latest_code → an optional "update available" prompt the user can dismiss.
 */
@Composable
fun UpdateGate(vm: AppViewModel, content: @Composable () -> Unit) {
    // Content is composed first so the dialog layers over it; the early return below only skips
    // the dialog.
    content()
    val upd = vm.branding?.update ?: return
    val current = BuildConfig.VERSION_CODE
    // For example, with force true, min_code 12 and VERSION_CODE 10, the update is forced; with
    // force false the same build is never forced.
    val forced = upd.force && current < upd.min_code
    // With latest_code 15 and VERSION_CODE 10 this is true even when forced, but forced takes
    // precedence in the title and buttons.
    val optional = current < upd.latest_code
    // Plain remember, not rememberSaveable, so a dismissal lasts only while this composition
    // lives.
    var dismissed by remember { mutableStateOf(false) }
    // && binds tighter than ||, so a forced update shows regardless of dismissed.
    if (forced || optional && !dismissed) {
        val ctx = LocalContext.current
        AlertDialog(
            onDismissRequest = { if (!forced) dismissed = true },
            title = { Text(if (forced) "Update required" else "Update available") },
            text = { Text(upd.message ?: "A new version is available. Please update to continue.") },
            confirmButton = {
                TextButton(onClick = {
                    val url = upd.url
                    if (!url.isNullOrBlank()) {
                        // Exceptions from starting the activity are swallowed, for example when
                        // nothing can open the URL, and the dialog stays up.
                        try { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } catch (_: Exception) {}
                    }
                }) { Text("Update now") }
            },
            dismissButton = if (forced) null else ({
                // A Later button exists only for optional updates.
                TextButton(onClick = { dismissed = true }) { Text("Later") }
            }),
            properties = DialogProperties(
                dismissOnBackPress = !forced, dismissOnClickOutside = !forced
            )
        )
    }
}
