/*
 * Install attempt outcomes: the installer opened, or the unknown-sources or storage permission
 * must be granted first.
 */
package tv.eva.app.store.install

sealed class StoreInstallResult {
    data object InstallerOpened : StoreInstallResult()
    data object UnknownSourcesPermissionRequired : StoreInstallResult()
    data object StoragePermissionRequired : StoreInstallResult()
}
