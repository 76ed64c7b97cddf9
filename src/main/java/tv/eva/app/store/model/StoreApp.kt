/*
 * Holds one store app's listing: identity, text, release and version data, media and download
 * links, QR details, popularity and rating counters, and category memberships.
 */
package tv.eva.app.store.model

/**
 * If categories is not passed, it becomes a one-entry list built from category and categoryTitle,
 * so it is never empty by default.
 */
data class StoreApp(
    val id:              Long,
    val packageName:     String,
    val name:            String,
    val description:     String,
    val category:        String,
    val categoryTitle:   String,
    val releaseType:     StoreReleaseType,
    val developerName:   String,
    val featuredRank:    Int,
    val version:         StoreVersion,
    val iconUrl:         String?,
    val bannerUrl:       String?,
    val downloadUrl:     String?,
    val publishedAt:     String?,
    val qrUrl:           String  = "",
    val qrDescription:   String  = "",
    val qrImageUrl:      String? = null,
    val downloads:       Long    = 0,
    val favoritesCount:  Long    = 0,
    val ratingAverage:   Double  = 0.0,
    val ratingCount:     Long    = 0,
    val categories:      List<StoreCategory> = listOf(StoreCategory(category, categoryTitle)),
    val developerManaged: Boolean = false,
    val developerSourceUrl: String? = null
)
