/*
 * Invoking it asks the model's installedRepository for the states of the held apps, returned as a
 * map from Long keys to StoreAppState.
 */
package tv.eva.app.store.ui

import tv.eva.app.store.model.StoreApp
import tv.eva.app.store.model.StoreAppState

internal class StartUpdateAllStates(
    private val model: StoreViewModel,
    private val apps: List<StoreApp>,
) {
    suspend operator fun invoke(): Map<Long, StoreAppState> {
        return model.installedRepository.states(apps)
    }
}
