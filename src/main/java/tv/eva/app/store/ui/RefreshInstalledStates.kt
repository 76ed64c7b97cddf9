/*
 * Recomputes installed-version states for the shown catalog and merges them into the view model's
 * state. States are read on IO and discarded if the catalog generation or app list changed
 * meanwhile. Installed downloads are then cleaned up and the pending download is normalized. One
 * atomic state update applies everything at the end.
 */
package tv.eva.app.store.ui

import android.os.Build
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import tv.eva.app.store.install.StorePendingInstallPolicy
import tv.eva.app.store.model.StoreApp
import tv.eva.app.store.model.StoreAppAction

internal class RefreshInstalledStates(
    private val generation: Int,
    private val model: StoreViewModel,
    private val apps: List<StoreApp>
) {
    suspend operator fun invoke() {
        val states = withContext(Dispatchers.IO) { RefreshInstalledStatesStates(model, apps)() }
        // Stale results are dropped so that an older refresh that finishes late cannot overwrite a
        // newer catalog.
        if (generation != model.catalogGeneration || model._state.value.apps != apps) return
        val pendingUpdateCount = states.values.count { it.action == StoreAppAction.UPDATE }
        withContext(Dispatchers.IO) { RefreshInstalledStatesCleanup(model, states)() }
        val downloadSnapshot = model._state.value.downloadState
        val pendingApp = model._state.value.apps.firstOrNull { it.id == downloadSnapshot.appId }
        val normalizedDownload = withContext(Dispatchers.IO) {
            RefreshInstalledStatesNormalizedPending(pendingApp, states, downloadSnapshot)()
        }
        model._state.update { current ->
            if (generation != model.catalogGeneration || current.apps != apps) return@update current
            // If another writer changed downloadState after the snapshot was taken, that value is
            // kept rather than the one normalized from the old snapshot.
            val reconciledDownload = if (current.downloadState == downloadSnapshot) normalizedDownload else current.downloadState
            val pendingApp = current.apps.firstOrNull { it.id == reconciledDownload.appId }
            val pendingBelongs = StorePendingInstallPolicy.belongsTo(reconciledDownload, pendingApp?.id)
            // The install permission is flagged only when all of these hold: the download belongs
            // to this app, the offered code exceeds the installed code (0 when absent), the device
            // runs Android O or later, and package installs are denied.
            val needsUnknownSourcesPermission = pendingBelongs && pendingApp?.let { app ->
                val installed = states[app.id]?.installed?.versionCode ?: 0L
                val updateAvailable = installed < app.version.code
                updateAvailable && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                    !model.appContext.packageManager.canRequestPackageInstalls()
            } ?: false
            current.copy(
                appStates = states,
                downloadState = reconciledDownload,
                installPermissionRequired = needsUnknownSourcesPermission,
                storagePermissionRequired = pendingBelongs && current.storagePermissionRequired,
                updateCount = pendingUpdateCount
            )
        }
    }
}
