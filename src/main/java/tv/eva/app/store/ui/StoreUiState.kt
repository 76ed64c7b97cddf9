/*
 * Holds the whole app store screen state as one immutable value and derives the selected app, the
 * featured list and the filtered, sorted catalogue from it. The derived values are getters without
 * backing fields, so each read recomputes them from apps, filters, states and sort mode.
 */
package tv.eva.app.store.ui

import java.util.Locale

import tv.eva.app.store.model.StoreApp
import tv.eva.app.store.model.StoreAppAction
import tv.eva.app.store.model.StoreAppState
import tv.eva.app.store.model.StoreCategory
import tv.eva.app.store.model.StoreDownloadState
import tv.eva.app.store.model.StorePopularApp
import tv.eva.app.store.model.StoreReleaseType
import tv.eva.app.store.model.StoreSortMode
import tv.eva.app.store.updates.StoreUpdateBatch

/**
 * Defaults describe a screen that has not loaded yet: loading and bulkQueueLoading start true, and
 * the category is "all", which the catalogue filter treats as no category restriction.
 */
data class StoreUiState(
    val loading: Boolean = true,
    val refreshing: Boolean = false,
    val stale: Boolean = false,
    val error: String = "",
    val apps: List<StoreApp> = emptyList(),
    val categories: List<StoreCategory> = listOf(StoreCategory("all", "Все")),
    val popular: List<StorePopularApp> = emptyList(),
    val appStates: Map<Long, StoreAppState> = emptyMap(),
    val selectedCategory: String = "all",
    val searchQuery: String = "",
    val sortMode: StoreSortMode = StoreSortMode.RECOMMENDED,
    val selectedAppId: Long? = null,
    val sortMenuVisible: Boolean = false,
    val settingsVisible: Boolean = false,
    val ideaVisible: Boolean = false,
    val idea: StoreIdeaUiState = StoreIdeaUiState(),
    val updatesOnly: Boolean = false,
    val bulkQueue: StoreUpdateBatch? = null,
    val bulkQueueLoading: Boolean = true,
    val bulkQueueMessage: String = "",
    val bulkRunning: Boolean = false,
    val downloadState: StoreDownloadState = StoreDownloadState(),
    val installPermissionRequired: Boolean = false,
    val storagePermissionRequired: Boolean = false,
    val globalNotificationsEnabled: Boolean = true,
    val automaticChecksEnabled: Boolean = true,
    val interfaceSoundsEnabled: Boolean = true,
    val favoritePackages: Set<String> = emptySet(),
    val developerInfoVisible: Boolean = false,
    val updateCount: Int = 0,
    val myRating: Int = 0,
    val ratingSaving: Boolean = false,
    val ratingAllowed: Boolean = false,
    val ratingEligibilityMessage: String = "",
    val engagementMessage: String = "",
    val appNotificationPrefs: Map<String, Boolean> = emptyMap(),
) {
    // Null both when no app is selected and when the selected id is not present in apps.
    val selectedApp: StoreApp? get() = apps.firstOrNull { it.id == selectedAppId }
    // Only a positive featuredRank marks an app as featured; ranks sort ascending, so rank 1 comes
    // first.
    val featured: List<StoreApp> get() = apps.filter { it.featuredRank > 0 }.sortedBy { it.featuredRank }
    val visibleApps: List<StoreApp> get() {
        // The query and each searched field are lowercased with the same default locale, making
        // the match a case-insensitive substring test: "  Chat " matches "MyChat".
        val query = searchQuery.trim().lowercase(Locale.getDefault())
        // In updates-only mode the category and search filters are bypassed.
        val filtered = apps.asSequence()
            .filter {
                // "mods" and "favorites" are pseudo-categories; any other id must appear in the
                // app's own category list, so an unknown id yields an empty catalogue.
                updatesOnly || when (selectedCategory) {
                    "all" -> true
                    "mods" -> it.releaseType == StoreReleaseType.MOD
                    "favorites" -> it.packageName in favoritePackages
                    else -> it.categories.any { category -> category.id == selectedCategory }
                }
            }
            .filter {
                // A blank query keeps every app; otherwise name, package name or description must
                // contain it.
                updatesOnly || query.isBlank() || listOf(it.name, it.packageName, it.description)
                    .any { value -> value.lowercase(Locale.getDefault()).contains(query) }
            }
            .toList()
        // Apps with no entry in appStates have a null action and are dropped in updates-only mode.
        val updatesFiltered = if (!updatesOnly) filtered else filtered.filter {
            appStates[it.id]?.action == StoreAppAction.UPDATE
        }
        return when (sortMode) {
            // Featured apps come first by rank, then the rest by name; featured ranks 2 and 1 plus
            // one unranked app give rank 1, rank 2, unranked.
            StoreSortMode.RECOMMENDED -> updatesFiltered.sortedWith(
                compareBy(
                    { if (it.featuredRank > 0) 0 else 1 },
                    { if (it.featuredRank > 0) it.featuredRank else Int.MAX_VALUE },
                    { it.name.lowercase(Locale.getDefault()) },
                ),
            )
            StoreSortMode.POPULAR -> {
                // Position in the popular list becomes the rank; apps absent from it sort after
                // all ranked apps, by name, and an app listed twice keeps its last index.
                val rank = popular.withIndex().associate { (index, item) -> item.app.id to index }
                updatesFiltered.sortedWith(
                    compareBy(
                        { rank[it.id] ?: Int.MAX_VALUE },
                        { it.name.lowercase(Locale.getDefault()) },
                    ),
                )
            }
            StoreSortMode.RECENT -> StorePublicationOrder.sorted(updatesFiltered)
            StoreSortMode.NAME_ASC -> updatesFiltered.sortedBy { it.name.lowercase(Locale.getDefault()) }
            StoreSortMode.NAME_DESC -> updatesFiltered.sortedByDescending { it.name.lowercase(Locale.getDefault()) }
            // Originals are moved ahead of the other apps and each group is sorted by name; no app
            // is removed.
            StoreSortMode.ORIGINALS -> updatesFiltered.sortedWith(
                compareBy(
                    { if (it.releaseType == StoreReleaseType.ORIGINAL) 0 else 1 },
                    { it.name.lowercase(Locale.getDefault()) },
                ),
            )
            // Mods are moved ahead of the other apps and each group is sorted by name; no app is
            // removed.
            StoreSortMode.MODS -> updatesFiltered.sortedWith(
                compareBy(
                    { if (it.releaseType == StoreReleaseType.MOD) 0 else 1 },
                    { it.name.lowercase(Locale.getDefault()) },
                ),
            )
        }
    }
}
