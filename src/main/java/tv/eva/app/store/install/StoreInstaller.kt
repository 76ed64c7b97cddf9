package tv.eva.app.store.install

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import androidx.core.content.FileProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.eva.app.store.telemetry.StoreTelemetry
import java.io.File
import java.io.IOException

class StoreInstaller {
    /**
     * Runs on the main dispatcher, without a redispatch when already on it, so launches and
     * permission requests happen there; only file and archive reads move to IO.
     */
    suspend fun install(
        context: Context,
        apkFile: File,
        attemptId: String,
        requireResult: Boolean = false,
    ): StoreInstallResult = withContext(Dispatchers.Main.immediate) {
        // An empty file counts as missing, and this throws before any telemetry is recorded.
        if (!withContext(Dispatchers.IO) { apkFile.isFile && apkFile.length() > 0L }) {
            throw IOException("APK для установки не найден")
        }
        StoreTelemetry.record(
            context,
            "installer_open_requested",
            attemptId = attemptId,
            stage = "installer",
        )
        if (requireResult) {
            // With wrapLaunchErrors false, ActivityNotFoundException and SecurityException reach
            // the caller unwrapped.
            return@withContext startSessionInstall(context, apkFile, attemptId, wrapLaunchErrors = false)
        }
        // An IOException or SecurityException from the legacy path falls through to the
        // content-URI intents, but a StoragePermissionRequired result is returned as is.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            try {
                return@withContext installLegacy(context, apkFile, attemptId)
            } catch (_: IOException) {
                // Try the platform-specific intents below.
            } catch (_: SecurityException) {
                // Try the platform-specific intents below.
            }
        }
        // The authority must match a FileProvider declared by the app whose paths cover apkFile,
        // otherwise getUriForFile throws IllegalArgumentException, which nothing here catches.
        val uri = FileProvider.getUriForFile(
            context,
            context.packageName + ".update.fileprovider",
            apkFile,
        )
        val intents = listOf(
            Intent(Intent.ACTION_INSTALL_PACKAGE).apply {
                setDataAndType(uri, APK_MIME)
                // The clip carries the same URI so the read grant flag can also reach the
                // installer through the clip data.
                clipData = ClipData.newRawUri("Eva Store APK", uri)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            },
            Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, APK_MIME)
                clipData = ClipData.newRawUri("Eva Store APK", uri)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            },
        )
        // Intents are tried in order and the first one that starts ends the method.
        for (intent in intents) {
            try {
                // Each resolving package gets an explicit read grant; runCatching drops a failed
                // grant so it cannot block the launch. If nothing resolves, startActivity throws
                // ActivityNotFoundException and the loop moves on.
                context.packageManager.queryIntentActivities(intent, 0).forEach {
                    runCatching {
                        context.grantUriPermission(
                            it.activityInfo.packageName,
                            uri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION,
                        )
                    }
                }
                // Recorded before every attempt, so a failed first launch followed by a working
                // second one records the handoff twice.
                StoreTelemetry.prepareInstallerHandoff(context, attemptId, apkFile.absolutePath)
                context.startActivity(intent)
                return@withContext StoreInstallResult.InstallerOpened
            } catch (_: ActivityNotFoundException) {
                continue
            } catch (_: SecurityException) {
                continue
            }
        }
        // Reached only when both intents failed to start.
        startSessionInstall(context, apkFile, attemptId, wrapLaunchErrors = true)
    }

    // Launch failures are wrapped in an IOException only on the fallback path.
    private suspend fun startSessionInstall(
        context: Context,
        apkFile: File,
        attemptId: String,
        wrapLaunchErrors: Boolean,
    ): StoreInstallResult {
        // Only on API 26 and above is the install permission checked; the caller is expected to
        // offer openUnknownSourcesSettings and then call install again.
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !context.packageManager.canRequestPackageInstalls()
        ) {
            StoreTelemetry.waitForPermission(context, attemptId)
            return StoreInstallResult.UnknownSourcesPermissionRequired
        }
        try {
            // Null when the archive cannot be parsed, and then a null package_name extra is sent.
            val packageName = withContext(Dispatchers.IO) {
                context.packageManager.getPackageArchiveInfo(apkFile.absolutePath, 0)?.packageName
            }
            StoreTelemetry.prepareInstallerHandoff(context, attemptId, apkFile.absolutePath)
            context.startActivity(
                Intent(context, StoreSessionInstallActivity::class.java)
                    .putExtra("apk_path", apkFile.absolutePath)
                    .putExtra("package_name", packageName)
                    .putExtra(StoreSessionInstallActivity.EXTRA_ATTEMPT_ID, attemptId)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
            return StoreInstallResult.InstallerOpened
        } catch (error: ActivityNotFoundException) {
            // On the fallback path both exception types are wrapped in one IOException so install
            // fails with a single type.
            if (!wrapLaunchErrors) throw error
            throw IOException("Системный установщик не принял APK", error)
        } catch (error: SecurityException) {
            if (!wrapLaunchErrors) throw error
            throw IOException("Системный установщик не принял APK", error)
        }
    }

    /**
     * Does nothing below API 26. Screens run from the app's own permission page to general
     * security settings, any Throwable moves on to the next, and if all four fail
     * ActivityNotFoundException is thrown.
     */
    fun openUnknownSourcesSettings(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val directPermission = Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:${context.packageName}"),
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val appDetails = Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:${context.packageName}"),
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val apps = Intent(Settings.ACTION_APPLICATION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val security = Intent(Settings.ACTION_SECURITY_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        for (intent in listOf(directPermission, appDetails, apps, security)) {
            try {
                context.startActivity(intent)
                return
            } catch (_: Throwable) {
                continue
            }
        }
        throw ActivityNotFoundException("Экран разрешения установки APK недоступен")
    }

    @Suppress("DEPRECATION")
    private suspend fun installLegacy(
        context: Context,
        apkFile: File,
        attemptId: String,
    ): StoreInstallResult {
        if (context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            StoreTelemetry.waitForPermission(context, attemptId)
            // Without an Activity there is nothing to request from, so only the result is
            // returned. With one, the answer arrives in that activity under
            // LEGACY_STORAGE_PERMISSION_REQUEST, and install has to be called again.
            val activity = context as? Activity
                ?: return StoreInstallResult.StoragePermissionRequired
            activity.requestPermissions(
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                LEGACY_STORAGE_PERMISSION_REQUEST,
            )
            return StoreInstallResult.StoragePermissionRequired
        }

        val legacyFile = withContext(Dispatchers.IO) {
            val downloads = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS,
            )
            val storeDirectory = File(downloads, "EvaStore")
            if (!storeDirectory.isDirectory && !storeDirectory.mkdirs()) {
                throw IOException("Не удалось подготовить Download/EvaStore")
            }
            val target = File(storeDirectory, apkFile.name)
            // Copying to a .part file and then renaming means the target never holds a
            // half-written APK; finally removes the .part, which no longer exists after a
            // successful rename.
            val temporary = File(storeDirectory, apkFile.name + ".part")
            try {
                apkFile.copyTo(temporary, overwrite = true)
                // A 5,000,000-byte source that yields a 4,900,000-byte copy fails here, and the
                // older target is left in place.
                if (temporary.length() != apkFile.length()) {
                    throw IOException("Не удалось полностью подготовить APK для Android 6")
                }
                // renameTo does not always replace an existing file, so the old target is deleted
                // first.
                if (target.exists() && !target.delete()) {
                    throw IOException("Не удалось заменить временный APK для Android 6")
                }
                if (!temporary.renameTo(target)) {
                    throw IOException("Не удалось подготовить APK для Android 6")
                }
                // Readable by all users so the installer process can open the copy.
                target.setReadable(true, false)
            } catch (error: SecurityException) {
                throw IOException("Android 6 запретил доступ к папке загрузок", error)
            } finally {
                temporary.delete()
            }
            target
        }
        val uri = Uri.fromFile(legacyFile)
        val intents = listOf(
            Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, APK_MIME)
                // Marks the install request so the installer does not treat it as coming from an
                // unknown source.
                putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            },
            Intent(Intent.ACTION_INSTALL_PACKAGE).apply {
                setDataAndType(uri, APK_MIME)
                putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            },
            Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, APK_MIME)
                setClassName(
                    "com.android.packageinstaller",
                    "com.android.packageinstaller.PackageInstallerActivity",
                )
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            },
        )
        var lastError: Throwable? = null
        for (intent in intents) {
            try {
                // Telemetry keeps the original apkFile path, not the Downloads copy.
                StoreTelemetry.prepareInstallerHandoff(context, attemptId, apkFile.absolutePath)
                context.startActivity(intent)
                return StoreInstallResult.InstallerOpened
            } catch (error: ActivityNotFoundException) {
                lastError = error
            } catch (error: SecurityException) {
                lastError = error
            }
        }
        // The last launch error becomes the cause; install catches this IOException and goes on to
        // the content-URI intents.
        throw IOException("Системный установщик Android 6 не открыл APK", lastError)
    }

    companion object {
        private const val APK_MIME = "application/vnd.android.package-archive"
        /**
         * Public so the requesting Activity can match this code in its permission callback.
         */
        const val LEGACY_STORAGE_PERMISSION_REQUEST = 7316
    }
}
