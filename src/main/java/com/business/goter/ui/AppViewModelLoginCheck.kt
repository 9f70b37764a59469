package com.business.goter.ui

import com.business.goter.Prefs

internal suspend fun AppViewModel.loginCheck() {

            // Only an active session is cleared, so repeated calls toast once.
            if (loggedIn) {
                Prefs.token=null
                loggedIn = false
                dashboard = null
                me = null
                markNotifSeen(0)
                toast = "Aapka account block/suspend ho gaya hai. Dobara login karein."
            }

}
