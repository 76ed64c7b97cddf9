/*
 * Decides what the pending download state should become once installed states have been refreshed.
 */
package tv.eva.app.store.ui

import tv.eva.app.store.install.StorePendingInstallPolicy
import tv.eva.app.store.model.StoreApp
import tv.eva.app.store.model.StoreAppState
import tv.eva.app.store.model.StoreDownloadState

internal class RefreshInstalledStatesNormalizedPending(
    private val pendingApp: StoreApp?,
    private val states: Map<Long, StoreAppState>,
    private val pendingSnapshot: StoreDownloadState
) {
    suspend operator fun invoke(): StoreDownloadState {
        // An installed code at or above the offered one means the download is no longer needed, so
        // an empty state is returned. For example, 42 installed against 42 offered clears it, and
        // a missing state counts as 0.
        if (
            pendingApp != null &&
            (states[pendingApp.id]?.installed?.versionCode ?: 0L) >=
            pendingApp.version.code
        ) {
            return StoreDownloadState()
        }
        return StorePendingInstallPolicy.reconcileReadyFile(
            pendingSnapshot
        )
    }
}
