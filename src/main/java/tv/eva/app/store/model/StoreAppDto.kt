/*
 * Holds one store app's listing data: identity, texts, release type, developer, rank, version,
 * optional media and download links, and counters and rating that default to zero.
 */
package tv.eva.app.store.model

/**
 * When no categories are passed, the list holds just the one built from category and
 * categoryTitle, so it is never empty by default.
 */
data class StoreAppDto(
    val id: Long,
    val packageName: String,
    val name: String,
    val description: String,
    val category: String,
    val categoryTitle: String,
    val releaseType: StoreReleaseType,
    val developerName: String,
    val featuredRank: Int,
    val version: StoreVersionDto,
    val icon: String?,
    val banner: String?,
    val download: String?,
    val publishedAt: String?,
    val qrUrl: String = "",
    val qrDescription: String = "",
    val qrImageUrl: String? = null,
    val downloads: Long = 0,
    val favoritesCount: Long = 0,
    val ratingAverage: Double = 0.0,
    val ratingCount: Long = 0,
    val categories: List<StoreCategory> = listOf(StoreCategory(category, categoryTitle)),
    val developerManaged: Boolean = false,
    val developerSourceUrl: String? = null,
)
