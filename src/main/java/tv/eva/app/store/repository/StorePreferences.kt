/*
 * Keeps store settings in one private SharedPreferences file opened from the application context.
 * Every property and method reads the file on each call and writes through apply(), which updates
 * memory at once and saves to disk in the background. Per-app values use keys made of a prefix
 * plus the package name.
 */
package tv.eva.app.store.repository

import android.content.Context
import android.content.SharedPreferences
import tv.eva.app.store.model.StoreSortMode

class StorePreferences(
    context: Context,
) {
    private val prefs = context.applicationContext.getSharedPreferences(
        "eva_store_prefs_v1",
        Context.MODE_PRIVATE,
    )

    var globalNotificationsEnabled: Boolean
        get() = prefs.getBoolean("notifications_global", true)
        set(value) = prefs.edit().putBoolean("notifications_global", value).apply()

    var automaticChecksEnabled: Boolean
        get() = prefs.getBoolean("automatic_checks", true)
        set(value) = prefs.edit().putBoolean("automatic_checks", value).apply()

    var interfaceSoundsEnabled: Boolean
        get() = prefs.getBoolean("interface_sounds", true)
        set(value) = prefs.edit().putBoolean("interface_sounds", value).apply()

    var sortMode: StoreSortMode
        get() = StoreSortMode.fromId(prefs.getString("sort_mode", null))
        set(value) = prefs.edit().putString("sort_mode", value.id).apply()

    var selectedCategoryId: String
        get() = prefs.getString("selected_category_id", "all")?.trim().orEmpty().ifBlank { "all" }
        set(value) = prefs.edit().putString("selected_category_id", value.trim().ifBlank { "all" }).apply()

    fun favoritePackageNames(): Set<String> =
        prefs.getStringSet("favorite_packages", emptySet())?.toSet().orEmpty()

    fun isFavorite(packageName: String): Boolean =
        packageName in favoritePackageNames()

    fun setFavorite(packageName: String, favorite: Boolean) {
        // Edits a fresh copy of the set, so adding a name already present or removing an absent
        // one leaves the stored set unchanged.
        val next = favoritePackageNames().toMutableSet()
        if (favorite) next.add(packageName) else next.remove(packageName)
        prefs.edit().putStringSet("favorite_packages", next).apply()
    }

    fun appNotificationsEnabled(packageName: String): Boolean =
        prefs.getBoolean("notify_app:$packageName", true)

    fun setAppNotificationsEnabled(packageName: String, enabled: Boolean) {
        prefs.edit().putBoolean("notify_app:$packageName", enabled).apply()
    }

    fun lastNotifiedVersionCode(packageName: String): Long =
        prefs.getLong("notified_version:$packageName", 0L)

    fun setLastNotifiedVersionCode(packageName: String, versionCode: Long) {
        prefs.edit().putLong("notified_version:$packageName", versionCode).apply()
    }

    fun clearLastNotifiedVersionCode(packageName: String) {
        prefs.edit().remove("notified_version:$packageName").apply()
    }
}
