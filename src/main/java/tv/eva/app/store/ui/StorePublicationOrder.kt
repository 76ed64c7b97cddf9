package tv.eva.app.store.ui

import tv.eva.app.store.model.StoreApp

/**
 * Newest publication first. publishedAt is compared as an ISO-8601 text, and apps without one
 * come last.
 */
internal object StorePublicationOrder {
    fun sorted(apps: List<StoreApp>): List<StoreApp> = apps.sortedByDescending { it.publishedAt }
}
