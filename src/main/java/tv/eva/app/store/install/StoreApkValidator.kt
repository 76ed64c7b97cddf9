/*
 * Checks a downloaded APK before installation, in a fixed order, and throws an IOException at the
 * first failure. The order is: hash against the card, package name and version code, device
 * compatibility from minSdk, targetSdk and native ABIs, then a readable signature. If the package
 * is already installed, it also rejects a downgrade and requires a matching signer set. A normal
 * return means every check passed, or the app is not installed yet.
 */
package tv.eva.app.store.install

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import java.io.File
import java.io.IOException
import java.util.zip.ZipFile
import tv.eva.app.store.installed.StoreCompatibility
import tv.eva.app.store.model.StoreApp

internal object StoreApkValidator {
    fun validate(context: Context, file: File, app: StoreApp) {
        // The hash check runs first, so the archive is parsed only once its bytes are known to be
        // the ones the card describes.
        StoreApkIntegrity.requireSha256(file, app.version.sha256)
        val packageManager = context.packageManager
        val archive = StoreSigningInfo.archive(packageManager, file.absolutePath)
        val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) archive.longVersionCode else @Suppress("DEPRECATION") archive.versionCode.toLong()
        if (archive.packageName != app.packageName || versionCode != app.version.code) {
            throw IOException("Пакет или версия APK не совпадает с карточкой. Обновите каталог.")
        }
        // ABIs of bundled native libraries, taken from lib/<abi>/*.so entries
        val abis = ZipFile(file).use { zip ->
            zip.entries().asSequence()
                .map { it.name.split('/') }
                .filter { it.size >= 3 && it[0] == "lib" && it.last().endsWith(".so") }
                .map { it[1] }
                .distinct()
                .toList()
        }
        // On N and later, minSdk comes from the archive's own manifest. On older releases the
        // card's value is used instead, because ApplicationInfo.minSdkVersion is not available
        // there.
        val minSdk = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) archive.applicationInfo?.minSdkVersion else app.version.minSdk
        val unsupportedReason = StoreCompatibility.reason(
            sdk = Build.VERSION.SDK_INT,
            deviceAbis = Build.SUPPORTED_ABIS.toList(),
            minSdk = minSdk,
            targetSdk = archive.applicationInfo?.targetSdkVersion,
            apkAbis = abis
        )
        // StoreCompatibility.reason returns a blank string when the APK is compatible, and any
        // non-blank text becomes the error message.
        if (unsupportedReason.isNotBlank()) {
            throw IOException(unsupportedReason)
        }

        val archiveSigners = StoreSigningInfo.signers(archive)
        // An unverified or empty signer set is reported as a read failure, not as a key conflict.
        if (!archiveSigners.currentVerified || archiveSigners.current.isEmpty()) {
            throw IOException("Не удалось прочитать подпись APK. Это не подтверждает конфликт ключей. Повторите загрузку.")
        }
        val installed = try {
            StoreSigningInfo.installed(packageManager, app.packageName)
        } catch (_: PackageManager.NameNotFoundException) {
            // A package that is not installed has nothing to downgrade or conflict with, so
            // validation ends successfully here.
            return
        }
        val installedVersion = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) installed.longVersionCode else @Suppress("DEPRECATION") installed.versionCode.toLong()
        if (installedVersion > versionCode) {
            throw IOException("На устройстве установлена более новая версия приложения.")
        }
        // UNAVAILABLE is kept apart from MISMATCH, so an unreadable installed signature is not
        // reported as a key conflict.
        when (StoreSignaturePolicy.compare(archiveSigners, StoreSigningInfo.signers(installed))) {
            StoreSignatureVerdict.MATCH -> Unit
            StoreSignatureVerdict.MISMATCH -> throw StoreApkSignatureConflict()
            StoreSignatureVerdict.UNAVAILABLE -> throw IOException(
                "Не удалось прочитать подпись установленного приложения. Конфликт ключей не подтвержден. Повторите попытку."
            )
        }
    }
}
