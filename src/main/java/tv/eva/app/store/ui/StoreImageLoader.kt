/*
 * Lazily builds one shared Coil ImageLoader using double-checked locking. It uses the application
 * context and EvaNetwork's API client, with hardware bitmaps turned off.
 */
package tv.eva.app.store.ui

import android.content.Context

import coil.ImageLoader

import tv.eva.app.EvaNetwork

internal object StoreImageLoader {
    @Volatile private var loader: ImageLoader? = null

    fun get(context: Context): ImageLoader = loader ?: synchronized(this) {
        loader ?: ImageLoader.Builder(context.applicationContext)
            .okHttpClient { EvaNetwork.apiClient }
            .allowHardware(false)
            .build()
            .also { loader = it }
    }
}
