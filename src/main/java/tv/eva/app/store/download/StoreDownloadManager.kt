/*
 * Downloads an app's APK into a folder for each package and version, resumes interrupted
 * transfers, checks size and SHA-256, and reports progress through a callback. download claims the
 * folder in a process-wide set under a shared lock. performDownload resolves the real URL by
 * reading one redirect itself, streams into app.apk.part with a Range header when resuming, then
 * verifies the file and renames it to app.apk. An identity file beside the part file decides
 * whether a leftover part may be resumed, and recoveryState and the cleanup methods skip any
 * folder that is in use.
 */
package tv.eva.app.store.download

import android.content.Context
import android.os.StatFs
import android.os.SystemClock
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.Request
import tv.eva.app.EvaNetwork
import tv.eva.app.store.api.StoreApi
import tv.eva.app.store.model.StoreApp
import tv.eva.app.store.model.StoreAppState
import tv.eva.app.store.model.StoreDownloadPhase
import tv.eva.app.store.model.StoreDownloadState

/**
 * Accepts a 206 only when it starts exactly at the resume offset, ends inside the file and reports
 * the full size. For example, resuming at 1000 of a 5000-byte APK passes "bytes 1000-4999/5000"
 * but fails "bytes 0-4999/5000" or a missing header.
 */
internal fun validContentRange(header: String?, resumeFrom: Long, expected: Long): Boolean {
    val match = Regex("""bytes (\d+)-(\d+)/(\d+)""").matchEntire(header.orEmpty())
        ?: return false
    val (startValue, endValue, totalValue) = match.destructured
    val start = startValue.toLongOrNull() ?: return false
    val end = endValue.toLongOrNull() ?: return false
    val total = totalValue.toLongOrNull() ?: return false
    return start == resumeFrom && end >= start && end < expected && total == expected
}

class StoreDownloadManager(context: Context) {

    private val appContext = context.applicationContext
    /**
     * This client does not follow redirects, so resolveDownloadUrl can read the Location header
     * itself; the transfer uses a different client.
     */
    private val noRedirectClient = EvaNetwork.apiClient.newBuilder()
        .followRedirects(false)
        .followSslRedirects(false)
        .build()

    /**
     * Runs on the IO dispatcher and fails at once with IOException if this process is already
     * downloading the same app version, since two writers would share one part file.
     */
    suspend fun download(
        app: StoreApp,
        onProgress: (StoreDownloadState) -> Unit,
    ): File = withContext(Dispatchers.IO) {
        // The coroutine context is captured so that the plain checkActive lambda can throw
        // CancellationException from inside blocking read loops.
        val context = coroutineContext
        context.ensureActive()
        val directory = targetDirectory(app)
        synchronized(filesLock) {
            if (!activeDirectories.add(directory.absolutePath)) {
                throw IOException("Загрузка этого приложения уже выполняется")
            }
        }
        try {
            performDownload(
                app = app,
                targetDir = directory,
                onProgress = onProgress,
                checkActive = { context.ensureActive() },
            )
        } finally {
            // The release sits in finally, so a failure or cancellation never leaves the folder
            // marked busy.
            synchronized(filesLock) {
                activeDirectories.remove(directory.absolutePath)
            }
        }
    }

    /**
     * Makes up to three attempts on one part file, each continuing from the bytes already on disk.
     * Only HTTP 400, 401, 403, 404 and 409 stop the loop early.
     */
    private suspend fun performDownload(
        app: StoreApp,
        targetDir: File,
        onProgress: (StoreDownloadState) -> Unit,
        checkActive: () -> Unit,
    ): File {
        if (!targetDir.isDirectory && !targetDir.mkdirs()) {
            throw IOException("Не удалось подготовить папку Eva Store")
        }
        val target = File(targetDir, "app.apk")
        val partial = File(targetDir, "app.apk.part")
        val identity = File(targetDir, "app.apk.identity")
        val total = app.version.sizeBytes
        // The expected size and a 64-hex-digit hash are preconditions, because every later check
        // compares against them.
        if (total <= 0L || !app.version.sha256.matches(Regex("[a-fA-F0-9]{64}"))) {
            throw IOException("Некорректные размер или SHA-256 APK")
        }

        reportProgress(checkActive, onProgress, app, total, StoreDownloadPhase.PREPARING, 0L, "Подготовка")
        // An APK verified in an earlier run is returned without any network call.
        if (verified(target, app, checkActive)) {
            reportProgress(checkActive, onProgress, app, total, StoreDownloadPhase.READY, total, "Готово к установке", target)
            return target
        }
        // Any app.apk that failed verification is removed, so a mismatching file never stays at
        // the final path.
        target.delete()
        // A partial file is only resumed when it belongs to this exact build.
        if (!matchesIdentity(identity, app) || partial.length() > total) {
            partial.delete()
        }
        // The identity is written before any bytes, so a later run or recoveryState can tell which
        // build the part file belongs to.
        identity.writeText(identity(app))

        // Remaining bytes plus 8 MiB of headroom.
        val neededSpace = (total - partial.length()).coerceAtLeast(0L) + 8L * 1024L * 1024L
        // For example, a 100 MiB APK with 40 MiB already on disk needs 68 MiB free.
        if (StatFs(targetDir.absolutePath).availableBytes < neededSpace) {
            throw IOException("Недостаточно свободного места для APK. Освободите память и повторите.")
        }

        var lastError: IOException? = null
        // attempt runs from 0 to 2.
        repeat(3) { attempt ->
            try {
                checkActive()
                // downloaded starts at the part file's size; when that already equals total, the
                // transfer is skipped and the attempt goes straight to verification.
                var downloaded = partial.length()
                if (downloaded != total) {
                    // GET, which counts the download, is sent only on the first attempt of a fresh
                    // download; retries and resumes send HEAD.
                    val resolvedUrl = resolveDownloadUrl(app, countDownload = attempt == 0 && downloaded == 0L)
                    // Identity encoding keeps the body bytes equal to the file bytes that the
                    // Range offset and the size checks count.
                    val request = Request.Builder()
                        .url(resolvedUrl)
                        .header("User-Agent", "EvaStore/1.1 AndroidTV")
                        .header("Accept-Encoding", "identity")
                        .header("Accept", "application/vnd.android.package-archive")
                        .apply {
                            if (downloaded > 0L) header("Range", "bytes=$downloaded-")
                        }
                        .get()
                        .build()
                    EvaNetwork.updateClient.newCall(request).consumeCancellable {
                        // 416 means the requested range is refused, so the part file is dropped
                        // and the next attempt starts from zero.
                        if (it.code == 416) {
                            partial.delete()
                            throw IOException("Сервер отклонил продолжение загрузки. Повторяем с начала.")
                        }
                        if (!it.isSuccessful) throw downloadHttpError(it.code)
                        // Appending happens only when a range was asked for and the answer is 206.
                        // A 200 carries the whole file, so downloaded is reset and
                        // FileOutputStream overwrites the part file.
                        val resume = downloaded > 0L && it.code == HttpURLConnection.HTTP_PARTIAL
                        // Any 206 must carry a Content-Range matching the offset and total;
                        // otherwise the part file is discarded.
                        if (it.code == HttpURLConnection.HTTP_PARTIAL &&
                            !validContentRange(it.header("Content-Range"), downloaded, total)
                        ) {
                            partial.delete()
                            throw IOException("Сервер вернул неверный диапазон APK")
                        }
                        if (!resume) downloaded = 0L
                        val body = it.body ?: throw IOException("Пустой ответ при скачивании APK")
                        reportProgress(
                            checkActive = checkActive,
                            onProgress = onProgress,
                            app = app,
                            total = total,
                            phase = StoreDownloadPhase.DOWNLOADING,
                            downloaded = downloaded,
                            message = if (attempt == 0) "Скачивание" else "Повторная попытка ${attempt + 1}/3",
                        )
                        // Cancellation is checked before and after each blocking read, so a
                        // cancelled job stops within one 64 KiB chunk.
                        body.byteStream().use { input ->
                            BufferedOutputStream(FileOutputStream(partial, resume), 8 * 1024).use { output ->
                                val buffer = ByteArray(64 * 1024)
                                var lastReported = 0L
                                while (true) {
                                    checkActive()
                                    val read = input.read(buffer)
                                    if (read < 0) break
                                    if (read == 0) continue
                                    checkActive()
                                    downloaded += read.toLong()
                                    // Exceeding the expected size fails the attempt before the
                                    // extra bytes are written.
                                    if (downloaded > total) throw IOException("Сервер вернул APK другого размера")
                                    output.write(buffer, 0, read)
                                    val now = SystemClock.elapsedRealtime()
                                    // Progress is reported at most once every 150 ms of elapsed
                                    // realtime, and the last byte is always reported. lastReported
                                    // starts at 0, so the first chunk reports at once.
                                    if (now - lastReported >= 150L || downloaded == total) {
                                        reportProgress(checkActive, onProgress, app, total, StoreDownloadPhase.DOWNLOADING, downloaded, "Скачивание")
                                        lastReported = now
                                    }
                                }
                            }
                        }
                    }
                }
                checkActive()
                // A stream that ends early leaves the part file in place for the next attempt to
                // resume.
                if (partial.length() != total) {
                    throw IOException("Соединение прервано: ${partial.length()} из $total байт")
                }
                reportProgress(checkActive, onProgress, app, total, StoreDownloadPhase.VERIFYING, total, "Проверка APK")
                // A hash mismatch discards the part file, so the next attempt downloads from the
                // start.
                if (!verified(partial, app, checkActive)) {
                    partial.delete()
                    throw IOException("Проверка SHA-256 не пройдена. Повторяем загрузку.")
                }
                checkActive()
                // If renameTo returns false, the bytes are copied to the target and the part file
                // is removed instead.
                if (!partial.renameTo(target)) {
                    partial.copyTo(target, overwrite = true)
                    partial.delete()
                }
                // Removing the identity file marks the folder as holding a finished APK rather
                // than a resumable part.
                identity.delete()
                reportProgress(checkActive, onProgress, app, total, StoreDownloadPhase.READY, total, "Готово к установке", target)
                return target
            } catch (error: IOException) {
                // Rethrows if the job was cancelled, so cancellation is never treated as a
                // retryable error.
                checkActive()
                // These statuses end the download at once. 404 and 409 arrive as
                // StoreDownloadStaleCardException, which passes this check as a subclass.
                if (error is StoreDownloadHttpException && error.code in setOf(400, 401, 403, 404, 409)) {
                    throw error
                }
                lastError = error
                if (attempt < 2) {
                    reportProgress(
                        checkActive = checkActive,
                        onProgress = onProgress,
                        app = app,
                        total = total,
                        phase = StoreDownloadPhase.PREPARING,
                        downloaded = partial.length(),
                        message = "Повторное подключение ${attempt + 2}/3",
                    )
                    // The backoff is 500 ms after the first failure and 1000 ms after the second;
                    // there is no delay after the third.
                    delay(500L * (attempt + 1))
                }
            }
        }
        // This is reached only after three failed attempts, and the last error is passed to the
        // caller.
        throw lastError ?: IOException("Не удалось скачать APK")
    }

    /**
     * Cancellation is checked before every callback, so a cancelled download reports nothing new;
     * only READY reports pass a file path.
     */
    private fun reportProgress(
        checkActive: () -> Unit,
        onProgress: (StoreDownloadState) -> Unit,
        app: StoreApp,
        total: Long,
        phase: StoreDownloadPhase,
        downloaded: Long,
        message: String,
        file: File? = null,
    ) {
        checkActive()
        onProgress(StoreDownloadState(phase, app.id, downloaded, total, message, file?.absolutePath))
    }

    /**
     * Rebuilds a state from disk without any network call. It gives READY for a verified app.apk,
     * ERROR with the byte count for a resumable part file of this build, and null otherwise. It
     * also gives null while this process is writing the folder. Hashing the APK happens while
     * filesLock is held.
     */
    fun recoveryState(app: StoreApp): StoreDownloadState? = synchronized(filesLock) {
        val directory = targetDirectory(app)
        if (directory.absolutePath in activeDirectories) return@synchronized null
        val target = File(directory, "app.apk")
        if (verified(target, app)) {
            return@synchronized StoreDownloadState(
                StoreDownloadPhase.READY,
                app.id,
                app.version.sizeBytes,
                app.version.sizeBytes,
                "Готово к установке",
                target.absolutePath,
            )
        }
        val partial = File(directory, "app.apk.part")
        // The part file must be non-empty, no larger than the expected size, and tagged with this
        // build's identity.
        if (partial.isFile && partial.length() in 1L..app.version.sizeBytes &&
            matchesIdentity(File(directory, "app.apk.identity"), app)
        ) {
            return@synchronized StoreDownloadState(
                StoreDownloadPhase.ERROR,
                app.id,
                partial.length(),
                app.version.sizeBytes,
                "Загрузка приостановлена. Повторите, чтобы продолжить.",
            )
        }
        null
    }

    /**
     * Deletes version folders whose numeric name is at or below the installed versionCode,
     * skipping active ones, and returns the bytes freed. For example, with 12 installed, folders
     * 10 and 12 go and 13 stays. Apps that are not installed and folders with non-numeric names
     * are left alone.
     */
    fun cleanupInstalledDownloads(states: Collection<StoreAppState>): Long = synchronized(filesLock) {
        var released = 0L
        states.forEach { state ->
            val installedCode = state.installed?.versionCode ?: return@forEach
            val packageDirectory = File(appContext.filesDir, "store/apks/${safeName(state.app.packageName)}")
            packageDirectory.listFiles()
                ?.filter { it.isDirectory }
                ?.forEach { directory ->
                    val code = directory.name.toLongOrNull() ?: return@forEach
                    if (code <= installedCode && directory.absolutePath !in activeDirectories) {
                        val size = directory.walkTopDown()
                            .filter { it.isFile }
                            .sumOf { it.length().coerceAtLeast(0L) }
                        if (directory.deleteRecursively()) released += size
                    }
                }
            // A package folder left empty is removed as well.
            if (packageDirectory.isDirectory && packageDirectory.listFiles().isNullOrEmpty()) {
                packageDirectory.delete()
            }
        }
        // This runs under the same lock, so its check of activeDirectories stays consistent.
        cleanupStalePartialDownloads()
        released
    }

    /**
     * Deletes part files untouched for more than 24 hours anywhere under store/apks, unless their
     * folder is in use; the caller already holds filesLock.
     */
    private fun cleanupStalePartialDownloads() {
        val root = File(appContext.filesDir, "store/apks")
        val now = System.currentTimeMillis()
        root.walkTopDown()
            .filter { it.isFile && it.name == "app.apk.part" }
            .forEach { partial ->
                val directory = partial.parentFile
                if (directory?.absolutePath !in activeDirectories &&
                    now - partial.lastModified() > 24L * 60L * 60L * 1000L
                ) {
                    partial.delete()
                }
            }
    }

    /**
     * Finds the real file location without following redirects. A 3xx Location is resolved against
     * the request URL, so relative paths work. A 2xx means the requested URL serves the file
     * itself. GET is sent only when countDownload is set; otherwise HEAD is sent.
     */
    private suspend fun resolveDownloadUrl(app: StoreApp, countDownload: Boolean): String {
        val fallback = app.downloadUrl ?: "${StoreApi.serverUrl()}/api/store/v1/apps/${app.id}/download"
        val request = Request.Builder()
            .url(fallback)
            .header("User-Agent", "EvaStore/1 AndroidTV")
            .apply { if (countDownload) get() else head() }
            .build()
        return noRedirectClient.newCall(request).consumeCancellable { response ->
            if (response.code in 300..399) {
                val location = response.header("Location")?.trim().orEmpty()
                if (location.isBlank()) throw IOException("Eva Store не вернул Location для APK")
                response.request.url.resolve(location)?.toString()
                    ?: throw IOException("Eva Store вернул некорректный Location для APK")
            } else {
                if (!response.isSuccessful) throw downloadHttpError(response.code)
                response.request.url.toString()
            }
        }
    }

    /**
     * Each version gets its own folder, store/apks/<safe package name>/<version code>, holding its
     * part file, identity file and APK.
     */
    private fun targetDirectory(app: StoreApp): File = File(
        File(appContext.filesDir, "store/apks/${safeName(app.packageName)}"),
        app.version.code.toString(),
    )

    /**
     * Binds a part file to the app id, package, version code, size and lowercase hash, so any
     * change to the build makes a leftover part unusable.
     */
    private fun identity(app: StoreApp): String =
        "${app.id}:${app.packageName}:${app.version.code}:${app.version.sizeBytes}:${app.version.sha256.lowercase()}"

    private fun matchesIdentity(file: File, app: StoreApp): Boolean {
        val stored = runCatching { file.readText() }.getOrNull()
        // A file holding just the raw hash string also matches. A missing or unreadable file reads
        // as null and never matches.
        return stored == identity(app) || stored == app.version.sha256
    }

    /**
     * The cheap checks run first, so the file is hashed only when its length already equals the
     * expected size.
     */
    private fun verified(file: File, app: StoreApp, checkActive: () -> Unit = {}): Boolean =
        file.isFile && app.version.sizeBytes > 0L &&
            file.length() == app.version.sizeBytes &&
            sha256(file, checkActive).equals(app.version.sha256, ignoreCase = true)

    private fun sha256(file: File, checkActive: () -> Unit): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(64 * 1024)
        file.inputStream().use { input ->
            while (true) {
                checkActive()
                val read = input.read(buffer)
                if (read < 0) break
                if (read > 0) digest.update(buffer, 0, read)
            }
        }
        // Each byte is masked to 0..255 and printed as two lowercase hex digits, giving the
        // 64-character form that verified compares case-insensitively.
        return digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }

    /**
     * Every character outside letters, digits, dot, underscore and hyphen becomes '_', so a
     * package name stays one path segment.
     */
    private fun safeName(value: String): String = value.replace(Regex("[^A-Za-z0-9._-]"), "_")

    companion object {
        // Shared by every instance in the process, so two managers cannot write the same folder at
        // once; the set holds the absolute paths of folders being written.
        private val filesLock = Any()
        private val activeDirectories = linkedSetOf<String>()
    }
}
