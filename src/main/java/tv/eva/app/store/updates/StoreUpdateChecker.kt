/*
 * Runs one synchronous pass over the store catalog, counting installed apps and those whose state
 * calls for an update, and optionally posts update notifications. Per-package preferences keep the
 * last notified version code, so an already notified catalog version is not notified again.
 */
package tv.eva.app.store.updates

import android.content.Context
import tv.eva.app.store.installed.InstalledAppsRepository
import tv.eva.app.store.model.StoreAppAction
import tv.eva.app.store.notifications.StoreNotificationManager
import tv.eva.app.store.repository.StorePreferences
import tv.eva.app.store.repository.StoreRepository

object StoreUpdateChecker {

    data class Result(
        val updateCount: Int,
        val checkedPackages: Int,
    )

    fun checkNow(
        context: Context,
        notify: Boolean,
        forceNetwork: Boolean = true,
    ): Result {
        val appContext = context.applicationContext
        val preferences = StorePreferences(appContext)
        val catalog = StoreRepository(appContext).loadCatalog(forceNetwork)
        val repository = InstalledAppsRepository(appContext)
        val notifications = StoreNotificationManager(appContext)
        var updates = 0
        var checked = 0

        catalog.apps.forEach { app ->
            val state = repository.state(app)
            // Apps that are not installed are skipped and count toward neither total.
            val installed = state.installed ?: return@forEach
            checked += 1
            if (state.action == StoreAppAction.UPDATE) {
                updates += 1
                val shouldNotify = notify &&
                    preferences.globalNotificationsEnabled &&
                    preferences.appNotificationsEnabled(app.packageName) &&
                    preferences.lastNotifiedVersionCode(app.packageName) < app.version.code
                // The version is recorded only when showUpdate reports success, so a failed
                // notification is tried again on the next check.
                if (shouldNotify && notifications.showUpdate(app)) {
                    preferences.setLastNotifiedVersionCode(app.packageName, app.version.code)
                }
            } else if (installed.versionCode >= app.version.code) {
                preferences.clearLastNotifiedVersionCode(app.packageName)
            }
        }
        return Result(updates, checked)
    }
}
