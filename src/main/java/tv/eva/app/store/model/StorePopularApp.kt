/*
 * Pairs an app with its download count for popularity listings.
 */
package tv.eva.app.store.model

data class StorePopularApp(
    val app: StoreApp,
    val downloads: Long
)
