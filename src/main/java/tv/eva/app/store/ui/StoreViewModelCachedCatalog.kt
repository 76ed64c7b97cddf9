/*
 * Passes through the repository's cached catalog snapshot, which may be null.
 */
package tv.eva.app.store.ui

import tv.eva.app.store.model.StoreCatalogSnapshot

internal fun StoreViewModel.cachedCatalog(): StoreCatalogSnapshot? =
    repository.cachedCatalog()
