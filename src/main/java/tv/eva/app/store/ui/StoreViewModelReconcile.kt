/*
 * Reconciles the download state in a UI state snapshot against its ready file, which may return
 * null.
 */
package tv.eva.app.store.ui

import tv.eva.app.store.install.StorePendingInstallPolicy
import tv.eva.app.store.model.StoreDownloadState

internal fun reconcileReadyState(current: StoreUiState): StoreDownloadState? =
    StorePendingInstallPolicy.reconcileReadyFile(current.downloadState)
