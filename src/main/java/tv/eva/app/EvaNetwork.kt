package tv.eva.app

import okhttp3.OkHttpClient

object EvaNetwork {
    val apiClient: OkHttpClient = OkHttpClient()

    /** Carries APK downloads; built from apiClient, so both share one connection pool. */
    val updateClient: OkHttpClient = apiClient.newBuilder().build()
}
