/*
 * Ends the session if the user is logged in and sets a re-login toast.
 */
package com.business.goter.ui

internal suspend fun AppViewModel.loginCheck() {

            if (loggedIn) {
                endSession()
                toast = "Aapka account block/suspend ho gaya hai. Dobara login karein."
            }

}
