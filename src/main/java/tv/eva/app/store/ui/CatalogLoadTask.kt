/*
 * Loads the store catalog for one load generation: the cached catalog is read and published first,
 * and a non-forced load with a cache hit stops there. Otherwise category and stats loaders start,
 * a fresh snapshot is fetched and published as complete, and then telemetry, favorites sync, bulk
 * work and detail refresh follow. Every state write is dropped once model.catalogGeneration has
 * moved past this task's generation, so a newer load wins. firstCardsReported is shared across
 * publishes, so the cards-ready event fires only once.
 */
package tv.eva.app.store.ui

import android.os.SystemClock
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import tv.eva.app.store.diagnostics.StoreDiagnostics
import tv.eva.app.store.model.StoreAppAction
import tv.eva.app.store.model.StoreCatalogSnapshot
import tv.eva.app.store.model.StorePopularApp

internal class CatalogLoadTask(
    private val force: Boolean,
    private val model: StoreViewModel,
    private val startedAt: Long,
    private val generation: Int,
    private val firstCardsReported: Ref.BooleanRef,
) {
    /**
     * A forced load publishes the cache with complete = false, so refreshing stays true while it
     * goes on to the network step.
     */
    suspend operator fun invoke() {
        val cached = withContext(Dispatchers.IO) { model.cachedCatalog() }
        if (cached != null) {
            publish(cached, complete = !force)
        }
        if (!force && cached != null) {
            return
        }
        // Categories and stats run as separate coroutines on viewModelScope, not as children of
        // this call, so they proceed alongside the snapshot fetch.
        model.viewModelScope.launch { model.applyLoadedCategories(generation, force) }
        model.viewModelScope.launch { model.applyLoadedStats(generation) }
        try {
            val snapshot = withContext(Dispatchers.IO) {
                model.loadSnapshot(force)
            }
            publish(snapshot, complete = true)
            model.recordTelemetry(
                "catalog_refresh_completed",
                route = if (snapshot.stale) "cache_fallback" else "network",
                loadDurationMillis = SystemClock.elapsedRealtime() - startedAt,
            )
            model.syncFavorites()
            model.kickBulk()
            withContext(Dispatchers.IO) {
                model.refreshDetails()
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the catch below does not record it as a load failure.
            throw e
        } catch (e: Exception) {
            StoreDiagnostics.record(model.appContext, "catalog_load_failed", e)
            model.recordTelemetry("catalog_load_failed", throwable = e)
            // On failure, stale is true only if apps are already shown, and the error text is
            // chosen by whether the list is empty.
            if (generation != model.catalogGeneration) return
            model._state.update {
                it.copy(
                    loading = false,
                    refreshing = false,
                    stale = it.apps.isNotEmpty(),
                    error = if (it.apps.isEmpty()) {
                        "Не удалось загрузить Eva Store"
                    } else {
                        "Нет связи. Показан сохраненный каталог."
                    },
                )
            }
        }
    }

    private suspend fun publish(snapshot: StoreCatalogSnapshot, complete: Boolean) {
        val states = withContext(Dispatchers.IO) { model.publishStates(snapshot) }
        // A newer load has started; its results take precedence.
        if (generation != model.catalogGeneration) return
        // Categories keep an earlier list of more than one entry over the snapshot's. Popular
        // keeps, in stats order, only top entries whose id appears in snapshot.apps.
        model._state.update { old ->
            old.copy(
                loading = false,
                refreshing = !complete,
                stale = snapshot.stale,
                // The network step of a forced load answered from the cache: the server was not reached.
                error = if (complete && force && snapshot.stale) "Нет связи. Показан сохраненный каталог." else "",
                apps = snapshot.apps,
                categories = if (old.categories.size > 1) old.categories else snapshot.categories,
                popular = model.catalogStats?.top.orEmpty().mapNotNull { item ->
                    snapshot.apps.find { app -> app.id == item.id }?.let { app ->
                        StorePopularApp(app, item.downloads)
                    }
                },
                appStates = states,
                updateCount = states.values.count { it.action == StoreAppAction.UPDATE },
                appNotificationPrefs = snapshot.apps.associate {
                    it.packageName to model.preferences.appNotificationsEnabled(it.packageName)
                },
            )
        }
        // The first non-empty publish, from the cache or the network, records catalog_cards_ready.
        // If the cached catalog is empty, the network result reports it.
        if (!firstCardsReported.element && snapshot.apps.isNotEmpty()) {
            firstCardsReported.element = true
            model.recordTelemetry(
                "catalog_cards_ready",
                route = if (snapshot.stale) "cache" else "network",
                loadDurationMillis = SystemClock.elapsedRealtime() - startedAt,
            )
        }
    }
}
