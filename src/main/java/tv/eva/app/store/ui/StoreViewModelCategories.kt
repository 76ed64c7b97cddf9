package tv.eva.app.store.ui

/**
 * The force flag is passed unchanged to repository.loadCategories; nothing is cached here.
 */
private fun StoreViewModel.fetchCategories(force: Boolean) = repository.loadCategories(force = force)
