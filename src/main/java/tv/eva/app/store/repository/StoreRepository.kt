/*
 * Builds the store's catalog and category data from StoreApi responses, backed by two file caches
 * under filesDir/store/cache. Each cache pairs a text file with a parser, and StoreResponseCache
 * decides whether a fetch or the saved file supplies the value. Catalog snapshots take their
 * categories only from the categories cache, so calling loadCategories before loadCatalog lets
 * fresh categories appear in the snapshot.
 */
package tv.eva.app.store.repository

import android.content.Context
import java.io.File
import tv.eva.app.store.api.StoreApi
import tv.eva.app.store.model.StoreApp
import tv.eva.app.store.model.StoreCatalogSnapshot
import tv.eva.app.store.model.StoreCategory
import tv.eva.app.store.model.StoreStatsDto
import tv.eva.app.store.model.toModel

class StoreRepository(
    context: Context,
    private val api: StoreApi = StoreApi(),
) {
    private val cacheDir = File(context.applicationContext.filesDir, "store/cache")
    private val catalogCache = StoreResponseCache(
        cache = StoreAtomicTextCache(File(cacheDir, "catalog_v2.json")),
        parse = { StoreCachePayload.catalog(it, api) },
    )
    private val categoriesCache = StoreResponseCache(
        cache = StoreAtomicTextCache(File(cacheDir, "categories_v2.json")),
        parse = { StoreCachePayload.categories(it, api) },
    )

    fun cachedCatalog(): StoreCatalogSnapshot? =
        catalogCache.cached()?.let { snapshot(it.value, fromCache = true) }

    fun loadCatalog(forceNetwork: Boolean = true): StoreCatalogSnapshot =
        catalogCache.load(fetch = if (forceNetwork) { { api.getCatalogRaw() } } else null).let { response ->
            snapshot(response.value, response.fromCache)
        }

    fun loadCategories(forceNetwork: Boolean = true): List<StoreCategory> =
        orderedCategories(
            categoriesCache
                .load(fetch = if (forceNetwork) api::getCategoriesRaw else null)
                .value,
        )

    fun loadStats(): StoreStatsDto = api.getStats()

    private fun snapshot(apps: List<StoreApp>, fromCache: Boolean): StoreCatalogSnapshot =
        StoreCatalogSnapshot(
            apps = apps,
            categories = orderedCategories(categoriesCache.cached()?.value.orEmpty()),
            popular = emptyList(),
            totalDownloads = 0L,
            stale = fromCache,
        )

    // Fixed local roots first, then server categories in the preferred order, unknown ones last.
    private fun orderedCategories(loaded: List<StoreCategory>): List<StoreCategory> {
        val preferredOrder = listOf(
            "iptv",
            "vpn_proxy",
            "players",
            "movies",
            "video_hosts",
            "tv_channels",
            "launchers",
            "file_transfer",
            "other",
        )
        val rank = preferredOrder.withIndex().associate { (index, id) -> id to index }
        // Example: loaded movies, custom, iptv, movies dedupes to movies(0), custom(1), iptv(2);
        // ranks 3, MAX_VALUE and 0 sort it to iptv, movies, custom, and equal ranks keep server
        // order through the original index.
        val rootCategories = loaded
            .distinctBy { it.id }
            .withOriginalIndex()
            .sortedWith(compareBy({ rank[it.first.id] ?: Int.MAX_VALUE }, { it.second }))
            .map { it.first }
        // Server entries that reuse a fixed root id are dropped, so each root appears once.
        return listOf(
            StoreCategory("all", "Все"),
            StoreCategory("favorites", "Избранное"),
            StoreCategory("mods", "Mods"),
        ) + rootCategories.filter { it.id !in setOf("all", "favorites", "mods") }
    }

    fun loadApp(id: Long): StoreApp = api.getApp(id).toModel(StoreApi.serverUrl())

    private fun <T> List<T>.withOriginalIndex(): List<Pair<T, Int>> =
        mapIndexed { index, value -> value to index }
}
