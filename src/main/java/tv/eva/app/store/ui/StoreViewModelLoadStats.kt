/*
 * Blocking repository call, which applyLoadedStats runs on the IO dispatcher.
 */
package tv.eva.app.store.ui

import tv.eva.app.store.model.StoreStatsDto

internal fun StoreViewModel.fetchStats(): StoreStatsDto =
    repository.loadStats()
