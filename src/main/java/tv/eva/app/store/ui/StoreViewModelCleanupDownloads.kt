/*
 * Runs the download manager's installed-download cleanup over the current app states and returns
 * its result.
 */
package tv.eva.app.store.ui

internal fun StoreViewModel.cleanupDownloads(): Long =
    downloadManager.cleanupInstalledDownloads(_state.value.appStates.values)
