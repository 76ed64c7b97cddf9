/*
 * Installed package name and version, as read by the package manager.
 */
package tv.eva.app.store.model

data class InstalledStoreApp(val packageName: String, val versionCode: Long, val versionName: String?)
