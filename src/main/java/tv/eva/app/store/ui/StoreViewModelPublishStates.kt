/*
 * Returns the installed repository's state map for the snapshot's apps.
 */
package tv.eva.app.store.ui

import tv.eva.app.store.model.StoreAppState
import tv.eva.app.store.model.StoreCatalogSnapshot

internal fun StoreViewModel.publishStates(snapshot: StoreCatalogSnapshot): Map<Long, StoreAppState> =
    installedRepository.states(snapshot.apps)
