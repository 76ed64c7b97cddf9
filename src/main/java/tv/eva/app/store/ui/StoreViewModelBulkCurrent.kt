/*
 * Returns the bulk store's current updates.
 */
package tv.eva.app.store.ui

internal fun StoreViewModel.currentBulkUpdates() = bulkStore.current()
