/*
 * Immutable catalog view that bundles apps, categories, popularity and total downloads.
 */
package tv.eva.app.store.model

data class StoreCatalogSnapshot(
    val apps: List<StoreApp>,
    val categories: List<StoreCategory>,
    val popular: List<StorePopularApp>,
    val totalDownloads: Long,
    val stale: Boolean
)
