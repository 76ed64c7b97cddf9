/*
 * Loads the catalog snapshot from the repository, passing force through unchanged.
 */
package tv.eva.app.store.ui

import tv.eva.app.store.model.StoreCatalogSnapshot

internal fun StoreViewModel.loadSnapshot(force: Boolean): StoreCatalogSnapshot =
    repository.loadCatalog(force)
