/*
 * Asks the repository for categories, passing force as its forceNetwork flag.
 */
package tv.eva.app.store.ui

internal fun StoreViewModel.fetchCategories(force: Boolean) = repository.loadCategories(forceNetwork = force)
