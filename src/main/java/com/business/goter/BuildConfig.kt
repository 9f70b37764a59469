package com.business.goter

/**
 * What Android's build would generate: the version the update prompt compares against, the debug
 * flag, and the default API address. A run points the app elsewhere with the system property
 * goter.api.url (see ApiClient.baseUrl).
 */
object BuildConfig {
    const val DEBUG = false
    const val VERSION_CODE = 1
    const val VERSION_NAME = "1.0"
    const val API_BASE_URL = "https://api.example.com/api/"
}
