/*
 * Records install-attempt telemetry for store apps into a journal database and sends the results
 * through StoreTelemetryScheduler. Each public call runs on the IO dispatcher, gets the cached
 * journal for the app's database path, and either updates an attempt's state or builds a JSON
 * event in enqueue and appends it. An attempt normally goes through beginInstallAttempt, then
 * prepareInstallerHandoff, attachSession or waitForPermission, and ends with one terminal event.
 * That terminal event comes from finishAttempt, cancelBatchInstallation or
 * reconcilePendingInstall. The process-wide state is the journal cache, the terminal-event counter
 * and a random clock id used to tell whether elapsed-realtime timings can be compared.
 */
package tv.eva.app.store.telemetry

import android.content.Context
import android.os.Build
import android.os.SystemClock
import java.io.IOException
import java.util.LinkedHashMap
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import org.json.JSONObject
import tv.eva.app.store.model.StoreApp

object StoreTelemetry {

    /**
     * Minimum age before reconciliation gives up on a pending attempt: 24 × 60 × 60 × 1000 =
     * 86,400,000 ms, which is one day of wall-clock time.
     */
    private const val PENDING_MIN_MS = 24L * 60 * 60 * 1000
    private const val PREFS = "eva_store_telemetry"

    /**
     * Goes up once for each terminal event the journal accepts, so collectors of terminalChanges
     * see a new value after each accepted install result.
     */
    private val terminalCounter = MutableStateFlow(0L)
    val terminalChanges: StateFlow<Long> = terminalCounter
    // Identifies this process; elapsed-realtime stage timings are only comparable within the same one.
    private val clockId = UUID.randomUUID().toString()
    /**
     * Journals keyed by absolute database path, so that every caller in this process shares one
     * journal instance per database.
     */
    private val journals = LinkedHashMap<String, StoreTelemetryJournal>()

    /**
     * Synchronized on the object, so two first calls cannot both build a journal or run the legacy
     * migration twice for the same path.
     */
    @Synchronized
    internal fun journal(context: Context): StoreTelemetryJournal {
        val app = context.applicationContext
        val path = app.getDatabasePath(StoreTelemetryJournal.DATABASE).absolutePath
        journals[path]?.let { return it }
        val created = StoreTelemetryJournal(app)
        val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Carry over a pending install tracked in preferences, then drop those keys.
        created.migrateLegacy(
            prefs.getString("pending_package", null),
            prefs.getLong("pending_app_id", 0L),
            prefs.getLong("pending_version", 0L),
            prefs.getLong("pending_started_at", 0L)
        )
        // commit writes synchronously, so the legacy keys are removed before the journal is cached
        // and returned.
        prefs.edit()
            .remove("pending_package")
            .remove("pending_app_id")
            .remove("pending_version")
            .remove("pending_started_at")
            .commit()
        journals[path] = created
        return created
    }

    /**
     * Stores the store's own version, the target's currently installed version as a baseline (null
     * when it is not installed), wall time, elapsed realtime and the clock id. Returns the
     * journal's attempt id, which may be null.
     */
    suspend fun beginInstallAttempt(context: Context, app: StoreApp): String? = withContext(Dispatchers.IO) {
        val own = ownVersion(context)
        journal(context).beginAttempt(
            app.id,
            app.packageName,
            app.version.code,
            own.first,
            own.second,
            installedVersionCode(context, app.packageName),
            System.currentTimeMillis(),
            SystemClock.elapsedRealtime(),
            clockId
        )
    }

    /**
     * Returns the id of an unfinished attempt matching the app id, package and target version
     * code, or null.
     */
    suspend fun findActiveAttempt(context: Context, app: StoreApp): String? = withContext(Dispatchers.IO) {
        journal(context).findActive(app.id, app.packageName, app.version.code)?.id
    }

    suspend fun attemptStatus(context: Context, attemptId: String): StoreTelemetryJournal.AttemptStatus? = withContext(Dispatchers.IO) {
        journal(context).attemptStatus(attemptId)
    }

    suspend fun hasPendingInstaller(context: Context, exceptAttempt: String? = null): Boolean = withContext(Dispatchers.IO) {
        // Lists installer sessions owned by this app. Attempts whose session id is null or not in
        // this set do not count as pending.
        val sessions = context.packageManager.packageInstaller.mySessions.mapTo(HashSet()) { it.sessionId }
        journal(context).pending().any { it.id != exceptAttempt && it.sessionId in sessions }
    }

    suspend fun record(
        context: Context,
        event: String,
        app: StoreApp? = null,
        error: Throwable? = null,
        attemptId: String? = null,
        stage: String? = null,
        durationMs: Long? = null
    ) = withContext(Dispatchers.IO) {
        enqueue(context, event, app, error, attemptId, stage, durationMs)
    }

    suspend fun finishAttempt(
        context: Context,
        attemptId: String,
        event: String,
        message: String? = "",
        error: Throwable? = null,
        resultSource: String = "client",
        platformStatus: Int? = null,
        errorCode: String? = null
    ) = withContext(Dispatchers.IO) {
        // Non-terminal events are rejected with IllegalArgumentException before anything is
        // written.
        require(StoreTelemetryPolicy.isTerminal(event)) { "Not a terminal install event" }
        // Derives the stage from the event prefix. For example, an event starting with "apk_" is
        // recorded under "validation", and any unknown prefix falls back to "install".
        val stage = when {
            event.startsWith("download_") -> "download"
            event.startsWith("apk_") -> "validation"
            event.startsWith("installer_") -> "installer"
            else -> "install"
        }
        enqueue(context, event, null, error, attemptId, stage, null, message, resultSource, platformStatus, errorCode)
    }

    suspend fun prepareInstallerHandoff(context: Context, attemptId: String, apkPath: String): Unit = withContext(Dispatchers.IO) {
        journal(context).handoff(attemptId, apkPath)
    }

    suspend fun attachSession(context: Context, attemptId: String, sessionId: Int): Unit = withContext(Dispatchers.IO) {
        journal(context).attachSession(attemptId, sessionId)
    }

    suspend fun waitForPermission(context: Context, attemptId: String): Unit = withContext(Dispatchers.IO) {
        journal(context).waitForPermission(attemptId)
    }

    /**
     * Returns false when the attempt is missing, already has a terminal event, or holds a
     * different session id.
     */
    suspend fun sessionMatches(context: Context, attemptId: String, sessionId: Int): Boolean = withContext(Dispatchers.IO) {
        journal(context).attempt(attemptId)?.let {
            it.terminalEventId == null && it.sessionId == sessionId
        } == true
    }

    suspend fun existingSession(context: Context, attemptId: String): Int? = withContext(Dispatchers.IO) {
        journal(context).attempt(attemptId)?.sessionId
    }

    suspend fun cancelBatchInstallation(context: Context, attemptId: String): Unit = withContext(Dispatchers.IO) {
        // Reconciles first, so that a package already installed at the target version is recorded
        // as succeeded before the cancellation check.
        reconcilePendingInstall(context)
        val attempt = journal(context).attempt(attemptId) ?: return@withContext
        if (attempt.terminalEventId != null) return@withContext
        val installer = context.packageManager.packageInstaller
        attempt.sessionId?.let { sessionId ->
            if (installer.getSessionInfo(sessionId) != null) {
                try {
                    installer.abandonSession(sessionId)
                } catch (error: RuntimeException) {
                    if (installer.getSessionInfo(sessionId) != null) {
                        throw IOException("Android завершает установку. Дождитесь результата.", error)
                    }
                }
                // Even after a call that returned normally, a session that still exists stops the
                // cancellation, and no terminal event is written.
                if (installer.getSessionInfo(sessionId) != null) {
                    throw IOException("Дождитесь завершения отмены установки Android.")
                }
            }
        }
        // Reconciles again after the session is gone, so that an install finished in the meantime
        // is seen before install_cancelled is sent.
        reconcilePendingInstall(context)
        finishAttempt(context, attemptId, "install_cancelled")
    }

    /**
     * Enqueues client_seen with no attempt. The journal decides whether to store it, and the
     * scheduler is called either way.
     */
    suspend fun recordClientSeenIfDue(context: Context): Unit = withContext(Dispatchers.IO) {
        enqueue(context, "client_seen", null, null, null, null, null)
        StoreTelemetryScheduler.schedule(context)
    }

    suspend fun reconcilePendingInstall(context: Context): Unit = withContext(Dispatchers.IO) {
        val journal = journal(context)
        val now = System.currentTimeMillis()
        journal.pending().forEach { attempt ->
            val installed = installedVersionCode(context, attempt.packageName)
            // Without a baseline, any installed version counts as a change. For example, baseline
            // 5 with installed 5 gives false, so a reinstall of the same version is not taken as
            // success.
            val baselineChanged = attempt.baselineVersion?.let { installed != it } ?: true
            // Success needs the installed version to reach the target and to differ from the
            // baseline. For example, target 7, baseline 5 and installed 7 records
            // install_succeeded.
            if (installed != null && installed >= attempt.targetVersion && baselineChanged) {
                enqueue(
                    context = context,
                    event = "install_succeeded",
                    app = null,
                    error = null,
                    attemptId = attempt.id,
                    stage = "install",
                    durationMs = null,
                    message = "Приложение установлено",
                    resultSource = "package_reconciliation"
                )
            } else if (attempt.startedAt > 0 && now >= attempt.startedAt && now - attempt.startedAt >= PENDING_MIN_MS) {
                // Reached only when startedAt is positive, not in the future, and at least one day
                // old. Otherwise the attempt stays pending for a later pass.
                enqueue(
                    context = context,
                    event = "install_not_completed",
                    app = null,
                    error = null,
                    attemptId = attempt.id,
                    stage = "install",
                    durationMs = null,
                    resultSource = "package_reconciliation"
                )
            }
        }
        // Scheduling runs even when no attempt was resolved during this pass.
        StoreTelemetryScheduler.schedule(context)
    }

    /**
     * Runs on the caller's thread and returns whatever message the journal hands out.
     */
    fun takeInstallMessage(context: Context): String? = journal(context).takeMessage()

    @Synchronized
    fun installationId(context: Context): String {
        val app = context.applicationContext
        val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A blank stored value is treated as missing and replaced with a new id.
        prefs.getString("installation_id", null)?.takeIf { it.isNotBlank() }?.let { return it }
        val generated = UUID.randomUUID().toString()
        // Throws instead of returning an id that was not persisted, so the same installation id is
        // reused across restarts.
        if (!prefs.edit().putString("installation_id", generated).commit()) {
            throw IllegalStateException("Cannot persist installation identity")
        }
        return generated
    }

    private fun enqueue(
        context: Context,
        event: String,
        app: StoreApp?,
        error: Throwable?,
        attemptId: String?,
        stage: String?,
        durationMs: Long?,
        message: String? = "",
        resultSource: String = "client",
        platformStatus: Int? = null,
        errorCode: String? = null
    ): Boolean {
        // A terminal event without an attempt id is dropped and reported as false.
        if (StoreTelemetryPolicy.isTerminal(event) && attemptId.isNullOrBlank()) return false
        val journal = journal(context)
        // With no attempt id the event is stored without attempt fields. An attempt id that the
        // journal does not know makes enqueue return false.
        val attempt = attemptId?.let(journal::attempt) ?: if (attemptId == null) null else return false
        val versions = ownVersion(context)
        val now = SystemClock.elapsedRealtime()
        // Measured only inside the same process and stage. For example, stageElapsed 1000 and now
        // 4500 give 3500 ms. An explicit durationMs takes priority, and negative durations are
        // left out.
        val sameProcessDuration = if (attempt != null && stage != null && stage == attempt.stage &&
            attempt.clockId == clockId && now >= attempt.stageElapsed) now - attempt.stageElapsed else null
        // Attempt fields take priority over the app argument. Strings are cut to fixed lengths,
        // and the reporting and store version fields both hold this app's current version.
        val json = JSONObject().apply {
            put("schema_version", 2)
            put("event_id", UUID.randomUUID().toString())
            put("installation_id", installationId(context))
            put("event", event.take(64))
            put("client_occurred_at_ms", System.currentTimeMillis())
            put("store_package_name", context.packageName)
            put("is_qa", isQa(context))
            put("reporting_store_version_code", versions.first)
            put("reporting_store_version_name", versions.second.take(64))
            put("store_version_code", versions.first)
            put("store_version_name", versions.second.take(64))
            put("android_sdk", Build.VERSION.SDK_INT)
            put("android_release", (Build.VERSION.RELEASE.orEmpty()).take(32))
            put("device_manufacturer", (Build.MANUFACTURER.orEmpty()).take(80))
            put("device_model", (Build.MODEL.orEmpty()).take(120))
            put("primary_abi", (Build.SUPPORTED_ABIS.firstOrNull().orEmpty()).take(80))
            put("result_source", resultSource)
            stage?.let { put("stage", it.take(32)) }
            (durationMs ?: sameProcessDuration)?.takeIf { it >= 0 }?.let { put("stage_duration_ms", it) }
            (attempt?.appId ?: app?.id)?.let { put("app_id", it) }
            (attempt?.packageName ?: app?.packageName)?.let { put("package_name", it.take(200)) }
            (attempt?.targetVersion ?: app?.version?.code)?.let { put("target_version_code", it) }
            attempt?.let {
                put("install_attempt_id", it.id)
                it.initiatingVersion?.let { version -> put("initiating_store_version_code", version) }
                it.initiatingName?.let { name -> put("initiating_store_version_name", name.take(64)) }
                it.sessionId?.let { sessionId -> put("session_id", sessionId) }
                put("legacy_migrated", it.legacyMigrated)
            }
            (errorCode ?: StoreTelemetryPolicy.classifyError(error))?.let { put("error_code", it) }
            error?.let { put("error_type", it.javaClass.simpleName.take(120)) }
            platformStatus?.let { put("platform_status", it) }
        }
        // The journal returns whether it inserted the event. The terminal flag, message, elapsed
        // time and clock id go along with the JSON.
        val inserted = journal.append(json, StoreTelemetryPolicy.isTerminal(event), message.orEmpty(), now, clockId)
        if (inserted && StoreTelemetryPolicy.isTerminal(event)) {
            // The read-increment-write runs under a lock, so concurrent terminal events are not
            // lost from the count.
            synchronized(terminalCounter) {
                terminalCounter.value = terminalCounter.value + 1
            }
        }
        if (inserted) StoreTelemetryScheduler.schedule(context)
        return inserted
    }

    /**
     * True for every package name except the one literal shown.
     */
    internal fun isQa(context: Context): Boolean = context.packageName != "tv.eva.store"

    /**
     * Returns null when the package is not installed or the lookup throws. On API 28 and later the
     * long version code is used.
     */
    internal fun installedVersionCode(context: Context, packageName: String): Long? = runCatching {
        val info = context.packageManager.getPackageInfo(packageName, 0)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong()
    }.getOrNull()

    /**
     * Any lookup failure gives version code 0 and an empty name. A missing versionName becomes an
     * empty string.
     */
    private fun ownVersion(context: Context): Pair<Long, String> = runCatching {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong()
        code to (info.versionName ?: "")
    }.getOrDefault(0L to "")
}
