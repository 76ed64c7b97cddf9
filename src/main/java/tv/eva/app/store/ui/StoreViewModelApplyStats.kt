/*
 * Fetches download stats on the IO dispatcher and rebuilds the popular list from them, unless a
 * newer catalog load has started meanwhile.
 */
package tv.eva.app.store.ui

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import tv.eva.app.store.model.StorePopularApp

internal suspend fun StoreViewModel.applyLoadedStats(generation: Int) {
    try {
        val stats = withContext(Dispatchers.IO) { fetchStats() }
        // A changed generation means a newer load began, so these stats are stale and are
        // discarded.
        if (generation != catalogGeneration) return
        catalogStats = stats
        _state.update { state ->
            state.copy(
                popular = stats.top.mapNotNull { popular ->
                    val app = state.apps.find { it.id == popular.id } ?: return@mapNotNull null
                    StorePopularApp(app = app, downloads = popular.downloads)
                }
            )
        }
    } catch (error: CancellationException) {
        // Cancellation is rethrown so the coroutine still stops.
        throw error
    } catch (_: Exception) {
        // Failures leave the popular list unchanged.
    }
}
