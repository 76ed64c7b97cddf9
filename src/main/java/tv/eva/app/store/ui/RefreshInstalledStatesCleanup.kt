/*
 * Asks the view model's download manager to clean up downloads for the given installed states and
 * returns its Long result unchanged.
 */
package tv.eva.app.store.ui

import tv.eva.app.store.model.StoreAppState

internal class RefreshInstalledStatesCleanup(
    private val model: StoreViewModel,
    private val states: Map<Long, StoreAppState>
) {
    suspend operator fun invoke(): Long {
        return model.downloadManager.cleanupInstalledDownloads(
            states.values
        )
    }
}
