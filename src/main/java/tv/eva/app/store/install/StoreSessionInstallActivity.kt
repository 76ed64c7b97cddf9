/*
 * Runs one APK install through Android's PackageInstaller session API, and also receives the
 * result of that install. A launch with an attempt id and an APK path checks that the file sits
 * under the app's store/apks directory. It then creates a session, links it to the attempt in
 * StoreTelemetry, streams the APK in, and commits with a PendingIntent that reopens this same
 * activity. The result can arrive in onCreate or in onNewIntent, and both pass it to handleResult,
 * which checks the session against the attempt before acting on the status. finishWith then
 * records the outcome and closes the activity.
 */
package tv.eva.app.store.install

import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import tv.eva.app.store.telemetry.StoreTelemetry

class StoreSessionInstallActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Result intents are checked before the restore check, so a result that arrives in a fresh
        // or restored instance is still handled.
        if (intent.hasExtra(PackageInstaller.EXTRA_STATUS)) {
            handleResult(intent)
            return
        }
        // A non-null saved state means this instance is being restored, so it closes instead of
        // creating a second session for the same attempt.
        if (savedInstanceState != null) {
            finish()
            return
        }
        // Set only once a session exists, so the failure handler can abandon it; it stays null if
        // the failure happens earlier.
        var activeSessionId: Int? = null
        // Without a non-blank attempt id there is nothing to attach a session or a result to, so
        // the activity closes silently.
        val attemptId = intent.getStringExtra(EXTRA_ATTEMPT_ID)
            ?.takeIf { it.isNotBlank() }
            ?: run {
                finish()
                return
            }
        val apkPath = intent.getStringExtra("apk_path").orEmpty()
        val apk = File(apkPath)
        lifecycleScope.launch {
            try {
                // If telemetry already links a session to this attempt, another launch got there
                // first, and this one does nothing.
                if (StoreTelemetry.existingSession(applicationContext, attemptId) != null) {
                    finish()
                    return@launch
                }
                // NonCancellable keeps creating, writing and committing the session running even
                // if the activity is destroyed partway through. The block returns true only when
                // another launch already owns the attempt.
                val alreadyOwned = withContext(Dispatchers.IO + NonCancellable) {
                    // The trailing separator makes the prefix match only paths inside the
                    // directory, so a path such as store/apks-old/a.apk fails. The canonical paths
                    // are compared, so ".." segments are resolved first.
                    val apkRoot = File(filesDir, "store/apks").canonicalPath + File.separator
                    // A failed require throws IllegalArgumentException to the outer handler, which
                    // records install_failed; no session exists yet, so there is nothing to
                    // abandon.
                    require(apk.isFile && apk.length() > 0L && apk.canonicalPath.startsWith(apkRoot)) {
                        "APK для установки недоступен"
                    }
                    val installer = packageManager.packageInstaller
                    val params = PackageInstaller.SessionParams(
                        PackageInstaller.SessionParams.MODE_FULL_INSTALL,
                    ).apply {
                        setSize(apk.length())
                        intent.getStringExtra("package_name")?.let(::setAppPackageName)
                        // On Android 12 and later this forces the confirmation prompt, so the
                        // result normally passes through STATUS_PENDING_USER_ACTION before
                        // success.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            setRequireUserAction(
                                PackageInstaller.SessionParams.USER_ACTION_REQUIRED,
                            )
                        }
                    }
                    val sessionId = installer.createSession(params)
                    // Stored before attachSession, so any later exception other than the one
                    // caught below lets the outer handler abandon this session.
                    activeSessionId = sessionId
                    try {
                        StoreTelemetry.attachSession(
                            applicationContext,
                            attemptId,
                            sessionId,
                        )
                    } catch (error: IllegalStateException) {
                        // Another launch already owns this attempt; drop the new session.
                        runCatching { installer.abandonSession(sessionId) }
                        // This path returns normally rather than throwing, so the outer failure
                        // handler does not record a failure for the owning launch's attempt.
                        return@withContext true
                    }
                    // The whole APK is written as a single base.apk entry of known length, and
                    // fsync flushes it before commit.
                    installer.openSession(sessionId).use { session ->
                        session.openWrite("base.apk", 0, apk.length()).use { output ->
                            apk.inputStream().use { input -> input.copyTo(output, 64 * 1024) }
                            session.fsync(output)
                        }
                        // The action and the request code both carry the session id, so each
                        // session gets its own PendingIntent. For example, session 42 gives the
                        // action tv.eva.store.INSTALL_RESULT.42 and request code 42. SINGLE_TOP
                        // sends the result to onNewIntent when this activity is already on top.
                        val callback = Intent(
                            this@StoreSessionInstallActivity,
                            StoreSessionInstallActivity::class.java,
                        ).setAction("tv.eva.store.INSTALL_RESULT.$sessionId")
                            .putExtra(EXTRA_ATTEMPT_ID, attemptId)
                            .putExtra(EXTRA_EXPECTED_SESSION, sessionId)
                            .addFlags(
                                Intent.FLAG_ACTIVITY_NEW_TASK or
                                    Intent.FLAG_ACTIVITY_SINGLE_TOP,
                            )
                        // From Android 12 the PendingIntent must be mutable so the installer can
                        // add its status extras. UPDATE_CURRENT replaces the extras of any
                        // matching earlier PendingIntent.
                        val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                PendingIntent.FLAG_MUTABLE
                            } else {
                                0
                            }
                        session.commit(
                            PendingIntent.getActivity(
                                this@StoreSessionInstallActivity,
                                sessionId,
                                callback,
                                flags,
                            ).intentSender,
                        )
                    }
                    // After a commit the activity stays open to receive the installer callback.
                    false
                }
                if (alreadyOwned) {
                    finish()
                }
            } catch (error: CancellationException) {
                // Rethrown so that cancellation is not recorded as an install failure.
                throw error
            } catch (error: Exception) {
                // NonCancellable ensures the failure record and the abandon still complete while
                // the scope is being cancelled.
                withContext(NonCancellable + Dispatchers.IO) {
                    StoreTelemetry.finishAttempt(
                        applicationContext,
                        attemptId,
                        "install_failed",
                        "Не удалось подготовить установку",
                        error,
                        "client",
                    )
                    // Errors from abandoning the session are ignored, so the toast and finish
                    // still run.
                    activeSessionId?.let { sessionId ->
                        runCatching {
                            packageManager.packageInstaller.abandonSession(sessionId)
                        }
                    }
                }
                Toast.makeText(
                    this@StoreSessionInstallActivity,
                    "Не удалось подготовить установку",
                    Toast.LENGTH_LONG,
                ).show()
                finish()
            }
        }
    }

    /**
     * Handles a result sent to the running instance. setIntent makes later reads of intent see it,
     * and intents without a status are otherwise ignored.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        if (intent.hasExtra(PackageInstaller.EXTRA_STATUS)) handleResult(intent)
    }

    private fun handleResult(result: Intent) {
        val attemptId = result.getStringExtra(EXTRA_ATTEMPT_ID)
            ?.takeIf { it.isNotBlank() }
        if (attemptId == null) {
            finish()
            return
        }
        // A missing expected id reads as -1 and is rejected below. A missing EXTRA_SESSION_ID
        // falls back to the expected id, so such a result is judged on the expected id alone.
        val expectedSession = result.getIntExtra(EXTRA_EXPECTED_SESSION, -1)
        val sessionId = result.getIntExtra(
            PackageInstaller.EXTRA_SESSION_ID,
            expectedSession,
        )
        if (expectedSession < 0 || sessionId != expectedSession) {
            finish()
            return
        }
        // Telemetry must still link this attempt to this session before any status is acted on; a
        // mismatch closes silently.
        lifecycleScope.launch {
            val authorized = StoreTelemetry.sessionMatches(
                applicationContext,
                attemptId,
                sessionId,
            )
            if (!authorized) {
                finish()
                return@launch
            }
            // A missing status is treated as STATUS_FAILURE.
            when (val status = result.getIntExtra(
                PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE,
            )) {
                PackageInstaller.STATUS_SUCCESS -> {
                    finishWith(
                        attemptId,
                        "install_succeeded",
                        "Приложение установлено",
                        status,
                        null,
                    )
                    return@launch
                }

                // The installer returns its confirmation activity. Launching it leaves the attempt
                // open, and the final status comes later through the same PendingIntent.
                PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                    @Suppress("DEPRECATION")
                    val intent: Intent? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        result.getParcelableExtra(
                            Intent.EXTRA_INTENT,
                            Intent::class.java,
                        )
                    } else {
                        result.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                    }
                    try {
                        // A missing confirmation intent is raised as an error, so it reaches the
                        // same failure record as a failing startActivity.
                        if (intent == null) error("Нет окна подтверждения установки")
                        StoreTelemetry.record(
                            applicationContext,
                            "install_pending_user_action",
                            attemptId = attemptId,
                            stage = "install",
                        )
                        startActivity(intent)
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: Exception) {
                        finishWith(
                            attemptId,
                            "install_failed",
                            "Не удалось открыть подтверждение установки",
                            status,
                            "system_failure",
                            error,
                        )
                    }
                    return@launch
                }

                else -> {
                    // Pairs an event with a message. Only STATUS_FAILURE_ABORTED gives
                    // install_aborted; every other status reaching this branch gives
                    // install_failed.
                    val state = when (status) {
                        PackageInstaller.STATUS_FAILURE_ABORTED ->
                            "install_aborted" to "Установка прервана"
                        else -> "install_failed" to when (status) {
                            PackageInstaller.STATUS_FAILURE_BLOCKED ->
                                "Android заблокировал установку. Проверьте разрешение для Eva Store."
                            PackageInstaller.STATUS_FAILURE_INVALID ->
                                "Android отклонил APK"
                            PackageInstaller.STATUS_FAILURE_CONFLICT ->
                                "Конфликт с установленной версией приложения"
                            PackageInstaller.STATUS_FAILURE_STORAGE ->
                                "Недостаточно свободного места для установки"
                            PackageInstaller.STATUS_FAILURE_INCOMPATIBLE ->
                                "APK несовместим с этим устройством"
                            PackageInstaller.STATUS_FAILURE_TIMEOUT ->
                                "Системный установщик сообщил об истечении времени ожидания"
                            else -> "Системный установщик сообщил об ошибке"
                        }
                    }
                    // For example, STATUS_FAILURE_STORAGE yields install_failed, the storage
                    // message and system_storage. An unlisted status yields the generic message
                    // and system_failure.
                    val errorCode = when (status) {
                        PackageInstaller.STATUS_FAILURE_BLOCKED -> "system_blocked"
                        PackageInstaller.STATUS_FAILURE_ABORTED -> "system_aborted"
                        PackageInstaller.STATUS_FAILURE_INVALID -> "system_invalid"
                        PackageInstaller.STATUS_FAILURE_CONFLICT -> "system_conflict"
                        PackageInstaller.STATUS_FAILURE_STORAGE -> "system_storage"
                        PackageInstaller.STATUS_FAILURE_INCOMPATIBLE -> "system_incompatible"
                        PackageInstaller.STATUS_FAILURE_TIMEOUT -> "system_timeout"
                        else -> "system_failure"
                    }
                    finishWith(attemptId, state.first, state.second, status, errorCode)
                }
            }
        }
    }

    /**
     * Records the final outcome with source session_callback and the raw installer status. It
     * shows a toast only when finishAttempt returns true, and closes the activity in every case.
     */
    private suspend fun finishWith(
        attemptId: String,
        event: String,
        message: String,
        status: Int,
        errorCode: String?,
        error: Throwable? = null,
    ) {
        // NonCancellable lets the record be written even while lifecycleScope is being cancelled.
        val completed = withContext(NonCancellable) {
            StoreTelemetry.finishAttempt(
                applicationContext,
                attemptId,
                event,
                message,
                error,
                "session_callback",
                status,
                errorCode,
            )
        }
        // When finishAttempt returns false, no toast is shown, but the activity still finishes.
        if (completed) Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        finish()
    }

    companion object {
        /**
         * Public so that callers can set the attempt id when launching, while the expected-session
         * key is set only by this class's callback intent.
         */
        const val EXTRA_ATTEMPT_ID = "install_attempt_id"
        private const val EXTRA_EXPECTED_SESSION = "eva_session_id"
    }
}
