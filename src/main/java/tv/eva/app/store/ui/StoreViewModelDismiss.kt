/*
 * Hands dismissal of completed bulk updates to the bulk store.
 */
package tv.eva.app.store.ui

internal fun StoreViewModel.dismissCompletedUpdates() = bulkStore.dismissCompleted()
