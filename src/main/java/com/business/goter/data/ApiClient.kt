package com.business.goter.data

import com.business.goter.BuildConfig
import com.business.goter.Prefs
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {
    /** Set by AppViewModel: the server answered 401 to a call made with the stored token. */
    var onAuthExpired: (() -> Unit)? = null
    /** Set by AppViewModel: the server answered 403 (blocked account) to a call made with the stored token. */
    var onBlocked: (() -> Unit)? = null

    /** The API address: BuildConfig's default, or the system property goter.api.url (runs, tests). */
    fun baseUrl(): String = System.getProperty("goter.api.url") ?: BuildConfig.API_BASE_URL

    private var built: Pair<String, ApiService>? = null

    /** Built for the current address, again only when the address changes. */
    val service: ApiService
        @Synchronized get() {
            val url = baseUrl()
            built?.let { if (it.first == url) return it.second }
            return create(url).also { built = url to it }
        }

    private fun create(url: String): ApiService {
        val http = OkHttpClient.Builder().addInterceptor { chain ->
            val token = Prefs.token
            val req = chain.request().newBuilder().header("Accept", "application/json")
            if (token != null) req.header("Authorization", "Bearer $token")
            val res = chain.proceed(req.build())
            if (token != null && res.code == 401) onAuthExpired?.invoke()
            if (token != null && res.code == 403) onBlocked?.invoke()
            res
        }.build()
        return Retrofit.Builder().baseUrl(url).client(http)
            .addConverterFactory(GsonConverterFactory.create()).build()
            .create(ApiService::class.java)
    }

    /** DTH connection details of a subscriber; null when the call fails. */
    suspend fun getDthInfo(operatorId: Int?, number: String): DthInfoResponse? =
        try { service.dthInfo(operatorId, number) } catch (_: Exception) { null }
}
