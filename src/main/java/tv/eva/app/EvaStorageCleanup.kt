/*
 * Deletes downloaded APK files and partial downloads from app-private folders and, on older
 * devices, public Downloads folders, and reports the space freed. Callers gather CleanupTarget
 * roots with their matching files. deleteTargets then sizes them, removes eligible files, prunes
 * empty directories under each root and sizes them again. The deleteFreshParts flag sets how old a
 * .part file must be before removal, so startup runs spare recent partial downloads.
 */
package tv.eva.app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import java.io.File
import java.util.Locale

internal object EvaStorageCleanup {
    /**
     * Byte totals cover the same file list before and after deletion; skipped fresh .part files
     * count as neither deleted nor failed.
     */
    data class Result(
        val beforeBytes: Long,
        val afterBytes: Long,
        val deletedFiles: Int,
        val failedFiles: Int,
    ) {
        /**
         * Clamped at zero, so if files grew between the two measurements (before 100, after 150)
         * the result is 0 rather than -50.
         */
        val freedBytes: Long
            get() = (beforeBytes - afterBytes).coerceAtLeast(0L)
    }

    private data class CleanupTarget(
        val root: File,
        val files: List<File>,
    )

    /**
     * Twenty-four hours in milliseconds (86,400,000); startup cleanup keeps any .part file younger
     * than this.
     */
    private const val STALE_PART_MS = 24L * 60L * 60L * 1000L

    fun cleanupOnStartup(context: Context): Result {
        return cleanup(context.applicationContext, deleteFreshParts = false)
    }

    fun cleanupNow(context: Context): Result {
        return cleanup(context.applicationContext, deleteFreshParts = true)
    }

    fun retainedBytes(context: Context): Long {
        return cleanupTargets(context.applicationContext).sumOf { target ->
            target.files.sumOf(::safeLength)
        }
    }

    /**
     * Touches only the legacy EvaStore folder; where legacy access is refused the target list is
     * empty and every count is zero.
     */
    fun cleanupLegacyStoreCopies(context: Context): Result {
        return deleteTargets(
            targets = legacyStoreTargets(context.applicationContext),
            deleteFreshParts = true,
        )
    }

    private fun cleanup(context: Context, deleteFreshParts: Boolean): Result {
        val targets = cleanupTargets(context)
        return deleteTargets(targets, deleteFreshParts)
    }

    private fun deleteTargets(
        targets: List<CleanupTarget>,
        deleteFreshParts: Boolean,
    ): Result {
        val beforeBytes = targets.sumOf { target -> target.files.sumOf(::safeLength) }
        val now = System.currentTimeMillis()
        var deletedFiles = 0
        var failedFiles = 0

        targets.forEach { target ->
            target.files.forEach { file ->
                if (!file.exists()) return@forEach
                // Matches both app.apk.part and eva-tv-*.apk.part names; finished .apk files skip
                // the age check and are deleted whatever their age.
                val isPartFile = file.name.endsWith(".part", ignoreCase = true)
                if (isPartFile) {
                    // A modification time in the future clamps to age 0, so the file counts as
                    // fresh and is kept. Example: a part modified 5 minutes ago has age 300,000
                    // ms, below both thresholds, so it stays.
                    val ageMs = (now - file.lastModified()).coerceAtLeast(0L)
                    // Even a forced cleanup leaves partial downloads younger than ten minutes alone.
                    val minAgeMs = if (deleteFreshParts) 10L * 60L * 1000L else STALE_PART_MS
                    if (ageMs < minAgeMs) return@forEach
                }

                // Exceptions from the file system are counted as a failure instead of stopping the
                // remaining files.
                val deleted = runCatching {
                    if (file.isDirectory) file.deleteRecursively() else file.delete()
                }.getOrDefault(false)

                if (deleted) {
                    deletedFiles += 1
                } else {
                    failedFiles += 1
                }
            }
            // Runs after this target's files are handled, so directories emptied by the deletions
            // go too.
            pruneEmptyDirectories(target.root)
        }

        val afterBytes = targets.sumOf { target -> target.files.sumOf(::safeLength) }
        return Result(
            beforeBytes = beforeBytes,
            afterBytes = afterBytes,
            deletedFiles = deletedFiles,
            failedFiles = failedFiles,
        )
    }

    private fun cleanupTargets(context: Context): List<CleanupTarget> {
        val targets = mutableListOf<CleanupTarget>()

        // Searched recursively, but only for the exact names app.apk or app.apk.part, ignoring
        // case.
        File(context.filesDir, "store/apks").let { root ->
            targets += CleanupTarget(
                root = root,
                files = root.walkTopDown()
                    .filter { file ->
                        file.isFile && (
                            file.name.equals("app.apk", ignoreCase = true) ||
                                file.name.equals("app.apk.part", ignoreCase = true)
                            )
                    }
                    .toList(),
            )
        }

        File(context.filesDir, "updates").let { root ->
            targets += CleanupTarget(
                root = root,
                files = root.listFiles().orEmpty().filter(::isEvaTvUpdateFile),
            )
        }

        context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)?.let { root ->
            targets += CleanupTarget(
                root = root,
                files = root.listFiles().orEmpty().filter(::isEvaTvUpdateFile),
            )
        }

        targets += legacyStoreTargets(context)
        targets += legacyEvaTvTargets(context)
        return targets
    }

    private fun legacyStoreTargets(context: Context): List<CleanupTarget> {
        if (!canAccessLegacyPublicDownloads(context)) return emptyList()
        val root = File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
            "EvaStore",
        )
        return listOf(
            CleanupTarget(
                root = root,
                files = root.listFiles().orEmpty().filter { file ->
                    file.isFile && (
                        file.name.endsWith(".apk", ignoreCase = true) ||
                            file.name.endsWith(".part", ignoreCase = true)
                        )
                },
            ),
        )
    }

    private fun legacyEvaTvTargets(context: Context): List<CleanupTarget> {
        if (!canAccessLegacyPublicDownloads(context)) return emptyList()
        val root = File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
            "EvaTV",
        )
        return listOf(
            CleanupTarget(
                root = root,
                files = root.listFiles().orEmpty().filter(::isEvaTvUpdateFile),
            ),
        )
    }

    private fun canAccessLegacyPublicDownloads(context: Context): Boolean {
        // Public Downloads are used only on API level M or lower, and then only while write
        // permission is granted.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) return false
        return context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
            PackageManager.PERMISSION_GRANTED
    }

    private fun isEvaTvUpdateFile(file: File): Boolean {
        if (!file.isFile) return false
        // Locale.ROOT keeps case folding independent of the device language. Example: EVA-TV-2.apk
        // matches, eva-tv-notes.txt does not.
        val name = file.name.lowercase(Locale.ROOT)
        return name.startsWith("eva-tv-") &&
            (name.endsWith(".apk") || name.endsWith(".apk.part"))
    }

    private fun pruneEmptyDirectories(root: File) {
        if (!root.exists() || !root.isDirectory) return
        // Bottom-up order visits children before parents, so a directory that empties once its
        // subfolders go is deleted too, possibly including the root.
        root.walkBottomUp().forEach { dir ->
            if (!dir.isDirectory) return@forEach
            // A null listing, as for an unreadable directory, counts as empty; the delete is
            // attempted and its failure ignored.
            val isEmpty = dir.listFiles()?.isEmpty() ?: true
            if (isEmpty) {
                runCatching { dir.delete() }
            }
        }
    }

    /**
     * Missing paths and entries that are neither file nor directory give 0, so deleted files drop
     * out of the after-total.
     */
    private fun safeLength(file: File): Long {
        if (!file.exists()) return 0L
        if (file.isFile) return file.length().coerceAtLeast(0L)
        if (file.isDirectory) {
            return file.walkTopDown()
                .filter { it.isFile }
                .sumOf { it.length().coerceAtLeast(0L) }
        }
        return 0L
    }
}
