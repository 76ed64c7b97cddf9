/*
 * Runs storage cleanup at once, then reconciles the pending download snapshot's ready file. Both
 * results are returned as a pair, and the second may be null.
 */
package tv.eva.app.store.ui

import tv.eva.app.EvaStorageCleanup
import tv.eva.app.store.install.StorePendingInstallPolicy
import tv.eva.app.store.model.StoreDownloadState

internal fun StoreViewModel.cleanupAndReconcile(
    pendingSnapshot: StoreDownloadState,
): Pair<EvaStorageCleanup.Result, StoreDownloadState?> {
    val cleanup = EvaStorageCleanup.cleanupNow(appContext)
    return cleanup to StorePendingInstallPolicy.reconcileReadyFile(pendingSnapshot)
}
