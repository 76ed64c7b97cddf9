/*
 * Fetches installed states for the given apps from the view model's installed repository, keyed by
 * app id.
 */
package tv.eva.app.store.ui

import tv.eva.app.store.model.StoreApp
import tv.eva.app.store.model.StoreAppState

internal class RefreshInstalledStatesStates(
    private val model: StoreViewModel,
    private val apps: List<StoreApp>
) {
    suspend operator fun invoke(): Map<Long, StoreAppState> {
        return model.installedRepository.states(apps)
    }
}
