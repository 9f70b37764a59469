/*
 * Keeps the login session, the saved mobile number, the cached branding, the biometric switch and
 * a notification counter in the private SharedPreferences file "goter". Every property reads or
 * writes sp, a lateinit, so any access before init() throws. Writes go through apply(), which
 * updates the in-memory values at once and saves them to disk in the background. Logging out
 * through clear() removes only the token and notif_seen, so isLoggedIn turns false while the other
 * values stay.
 */
package com.business.goter

import android.content.Context
import android.content.SharedPreferences

/** The session and the cached branding, kept in SharedPreferences. init() runs before AppViewModel. */
object Prefs {
    private lateinit var sp: SharedPreferences
    /**
     * Empty until init() reads the app_name resource; appName falls back to it while no branding
     * name is stored.
     */
    private var defaultName = ""

    fun init(context: Context) {
        sp = context.getSharedPreferences("goter", Context.MODE_PRIVATE)
        defaultName = context.getString(R.string.app_name)
    }

    var token: String?
        get() = sp.getString("token", null)
        set(v) = sp.edit().putString("token", v).apply()
    var savedMobile: String
        get() = sp.getString("saved_mobile", "") ?: ""
        set(v) = sp.edit().putString("saved_mobile", v).apply()
    /**
     * The token's presence is the whole test, so removing it in clear() is what logs the user out.
     */
    val isLoggedIn: Boolean get() = token != null
    var primaryColor: String
        get() = sp.getString("primary_color", "#152C66") ?: "#152C66"
        set(v) = sp.edit().putString("primary_color", v).apply()
    var logoUrl: String
        get() = sp.getString("logo_url", "") ?: ""
        set(v) = sp.edit().putString("logo_url", v).apply()
    var appName: String
        get() = sp.getString("app_name", defaultName) ?: defaultName
        set(v) = sp.edit().putString("app_name", v).apply()
    var biometricEnabled: Boolean
        get() = sp.getBoolean("biometric", false)
        set(v) = sp.edit().putBoolean("biometric", v).apply()
    /**
     * Starts at 0, and clear() resets it to 0 on logout.
     */
    var notifSeen: Int
        get() = sp.getInt("notif_seen", 0)
        set(v) = sp.edit().putInt("notif_seen", v).apply()

    /** Ends the session; the saved mobile and the branding stay for the next login. */
    fun clear() = sp.edit().remove("token").remove("notif_seen").apply()
}
