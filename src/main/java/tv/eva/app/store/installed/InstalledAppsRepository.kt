/*
 * Works out how each catalog app stands against the copy installed on this device. find reads the
 * installed version through the package manager. state combines that version with device
 * compatibility and a signing-key preflight to pick an action and a user-facing reason, and states
 * does this for a whole list. A blank reason is what marks an app as compatible.
 */
package tv.eva.app.store.installed

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import tv.eva.app.store.install.StoreSignaturePreflight
import tv.eva.app.store.install.StoreSignatureVerdict
import tv.eva.app.store.model.InstalledStoreApp
import tv.eva.app.store.model.StoreApp
import tv.eva.app.store.model.StoreAppAction
import tv.eva.app.store.model.StoreAppState

class InstalledAppsRepository(context: Context) {
    private val appContext = context.applicationContext
    private val packageManager = appContext.packageManager

    fun find(packageName: String): InstalledStoreApp? {
        // getPackageInfo throws when the package is absent; runCatching turns that, or any other
        // failure, into null, which means "not installed".
        val info = runCatching { packageManager.getPackageInfo(packageName, 0) }.getOrNull() ?: return null
        // From API 28 longVersionCode is read; older devices only expose the int versionCode,
        // widened to Long.
        val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else info.versionCode.toLong()
        return InstalledStoreApp(packageName, code, info.versionName)
    }

    fun state(app: StoreApp): StoreAppState {
        val installed = find(app.packageName)
        val compatibilityReason = StoreCompatibility.reason(
            Build.VERSION.SDK_INT,
            Build.SUPPORTED_ABIS.toList(),
            app.version.minSdk,
            app.version.targetSdk,
            app.version.architectures
        )
        // An update signed with a different key cannot be installed over the existing app.
        val signatureBlocked = installed != null &&
            installed.versionCode < app.version.code &&
            StoreSignaturePreflight.check(packageManager, app.packageName, app.version.sha256, app.version.signing) == StoreSignatureVerdict.MISMATCH
        // A compatibility reason wins over the signature message, which appears only when the
        // compatibility reason is blank.
        val reason = compatibilityReason.ifBlank {
            if (signatureBlocked) {
                "Эта публикация подписана другим ключом. Обновление поверх установленного приложения невозможно. Данные не изменены."
            } else {
                ""
            }
        }
        val compatible = reason.isBlank()
        // Branch order matters: installed 5 vs catalog 7 gives UPDATE if compatible, else
        // INCOMPATIBLE; an equal code gives INSTALLED even when incompatible; installed 7 vs
        // catalog 5 gives LOCAL_NEWER.
        val action = when {
            !compatible && installed == null -> StoreAppAction.INCOMPATIBLE
            installed == null -> StoreAppAction.INSTALL
            installed.versionCode < app.version.code && compatible -> StoreAppAction.UPDATE
            installed.versionCode < app.version.code -> StoreAppAction.INCOMPATIBLE
            installed.versionCode == app.version.code -> StoreAppAction.INSTALLED
            else -> StoreAppAction.LOCAL_NEWER
        }
        // The TV (leanback) launcher intent is tried before the regular launcher intent.
        val launchable = installed != null &&
            (packageManager.getLeanbackLaunchIntentForPackage(app.packageName) != null ||
                packageManager.getLaunchIntentForPackage(app.packageName) != null)
        return StoreAppState(app, installed, compatible, action, reason, launchable)
    }

    /**
     * If two apps share an id, associate keeps the later one's state.
     */
    fun states(apps: List<StoreApp>): Map<Long, StoreAppState> = apps.associate { it.id to state(it) }
}
