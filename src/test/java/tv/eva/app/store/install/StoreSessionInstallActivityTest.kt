/*
 * Tests how an install attempt reaches PackageInstaller through StoreSessionInstallActivity.
 * StoreInstaller.install runs on the main dispatcher. When the caller needs a result, or no
 * activity takes the installer intent, it starts the session activity with the APK path, package
 * and attempt id. The committed session's status IntentSender starts an activity with action
 * tv.eva.store.INSTALL_RESULT.<session id>. The test captures that intent, fills in a status and
 * hands it to the waiting activity through newIntent, or to a new instance. StoreTelemetry tracks,
 * per attempt id, the handoff, the committed session, the terminal event and journal events.
 */
package tv.eva.app.store.install

import android.app.Application
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller.*
import java.io.File
import kotlinx.coroutines.*
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowPackageInstaller
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import tv.eva.app.StoreTestHost
import tv.eva.app.store.install.StoreSessionInstallActivity.Companion.EXTRA_ATTEMPT_ID
import tv.eva.app.store.repository.StoreRepository
import tv.eva.app.store.telemetry.StoreTelemetry
import tv.eva.stubs.StoreStandInServer

@RunWith(RobolectricTestRunner::class)
class StoreSessionInstallActivityTest {
    @get:Rule val host = StoreTestHost()
    private val ctx get() = host.context
    private val card by lazy { StoreRepository(ctx).loadApp(2) }
    /**
     * Copied once, on first use, into filesDir so the installer works from a real file.
     */
    private val apk by lazy { StoreStandInServer.apk("tv.standin.kadr", 4).copyTo(File(ctx.filesDir, "store/apks/tv.standin.kadr/4/app.apk")) }

    private fun started(): Intent {
        var intent: Intent? = null
        // Returns the next started activity, waiting up to ten seconds.
        host.await(10_000) { shadowOf(ctx as Application).nextStartedActivity?.also { intent = it } != null }
        return intent!!
    }

    private fun attempt() = runBlocking { StoreTelemetry.beginInstallAttempt(ctx, card)!! }
    private fun status(attempt: String) = runBlocking { StoreTelemetry.attemptStatus(ctx, attempt)!! }
    private fun session(attempt: String) = runBlocking { StoreTelemetry.existingSession(ctx, attempt) }
    private fun events(attempt: String) = StoreTelemetry.journal(ctx).nextEvents(500).map { JSONObject(it.payload) }
        .filter { it.optString("install_attempt_id") == attempt }

    /** StoreInstaller.install runs on the main thread, as from the card; the main looper is idled until it ends. */
    private fun install(attempt: String, requireResult: Boolean = false): StoreInstallResult {
        // await runs only after completion, so runBlocking never waits on the main looper that the
        // coroutine needs.
        val result = CoroutineScope(Dispatchers.Main).async { StoreInstaller().install(ctx, apk, attempt, requireResult) }
        host.await(10_000) { result.isCompleted }
        return runBlocking { result.await() }
    }

    @Test fun theInstallerFallsBackToTheSessionActivity() {
        val attempt = attempt()
        // a caller that needs the result, or a device where no installer takes the intent, gets the session activity
        for (noInstaller in listOf(false, true)) {
            shadowOf(ctx as Application).checkActivities(noInstaller)
            assertEquals(StoreInstallResult.InstallerOpened, install(attempt, requireResult = !noInstaller))
            val session = started()
            assertEquals(StoreSessionInstallActivity::class.java.name, session.component!!.className)
            assertEquals(listOf(apk.path, "tv.standin.kadr", attempt), listOf("apk_path", "package_name", EXTRA_ATTEMPT_ID).map(session::getStringExtra))
            // The attempt is marked handed off on each pass.
            assertTrue(status(attempt).handedOff)
        }
        shadowOf(ctx as Application).checkActivities(false)
        // without the install-sources permission nothing opens: the attempt waits for the user
        shadowOf(ctx.packageManager).setCanRequestPackageInstalls(false)
        // handedOff, set by the loop above, is false again once the permission blocks the handoff.
        assertEquals(StoreInstallResult.UnknownSourcesPermissionRequired, install(attempt, requireResult = true))
        assertNull(shadowOf(ctx as Application).nextStartedActivity)
        assertFalse(status(attempt).handedOff)
    }

    /** Launches the session activity; it commits a session (the shadow calls back at once, without a status) and waits. */
    private fun committed(attempt: String) = Robolectric.buildActivity(StoreSessionInstallActivity::class.java,
        Intent(ctx, StoreSessionInstallActivity::class.java).putExtra("apk_path", apk.path).putExtra("package_name", "tv.standin.kadr")
            .putExtra(EXTRA_ATTEMPT_ID, attempt)).setup().also {
        host.await(10_000) { session(attempt) != null }
        // Consumes the launch from the shadow's immediate callback, so later started() calls see
        // only new intents.
        assertEquals("tv.eva.store.INSTALL_RESULT.${session(attempt)}", started().action)
    }

    /** What Android sends to the receiver the app committed the session with. */
    private fun result(attempt: String, status: Int, fill: Intent.(Int) -> Unit = {}): Intent {
        val id = session(attempt)!!
        val shadowSession: ShadowPackageInstaller.ShadowSession = Shadow.extract(ctx.packageManager.packageInstaller.openSession(id))
        // statusReceiver is the shadow session's private field, read by reflection; sending
        // through it is how Android reports a result.
        ReflectionHelpers.getField<IntentSender>(shadowSession, "statusReceiver")
            .sendIntent(ctx, 0, Intent().putExtra(EXTRA_SESSION_ID, id).putExtra(EXTRA_STATUS, status).apply { fill(id) }, null, null)
        // The sender starts an activity, and returning that intent lets the caller choose which
        // instance receives it.
        return started()
    }

    /** A result that arrives when no activity waits for it: a new one takes it and closes. */
    private fun deliver(result: Intent) {
        val activity = Robolectric.buildActivity(StoreSessionInstallActivity::class.java, result).setup()
        host.await(10_000) { activity.get().isFinishing }
    }

    @Test fun theSessionActivityReportsWhatTheInstallerAnswers() {
        val first = attempt()
        val waiting = committed(first)
        // a result of another session is ignored
        deliver(result(first, STATUS_SUCCESS) { putExtra(EXTRA_SESSION_ID, it + 1) })
        assertFalse(status(first).terminalRecorded)

        // the user is asked to confirm, then Android reports success to the waiting activity
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        waiting.newIntent(result(first, STATUS_PENDING_USER_ACTION) { putExtra(Intent.EXTRA_INTENT, confirm) })
        assertEquals(confirm.action, started().action)
        // A pending confirmation starts Android's confirm intent and leaves the activity open with
        // no terminal event.
        assertFalse(waiting.get().isFinishing || status(first).terminalRecorded)
        waiting.newIntent(result(first, STATUS_SUCCESS))
        host.await(10_000) { waiting.get().isFinishing }
        assertEquals("install_succeeded", status(first).terminalEvent)
        assertEquals(listOf("install_pending_user_action", "install_succeeded"), events(first).map { it.getString("event") })
        assertEquals("Приложение установлено", ShadowToast.getTextOfLatestToast())

        // Each failure code gets its own attempt and session, with the result delivered to a new
        // instance.
        for ((code, expected) in mapOf(
            STATUS_FAILURE_BLOCKED to listOf("install_failed", "system_blocked", "Android заблокировал установку. Проверьте разрешение для Eva Store."),
            STATUS_FAILURE_ABORTED to listOf("install_aborted", "system_aborted", "Установка прервана"),
        )) {
            val attempt = attempt()
            committed(attempt)
            deliver(result(attempt, code))
            val terminal = events(attempt).last()
            // Expected are the terminal event and error code, then result_source session_callback
            // and platform_status holding the raw code.
            assertEquals(expected.take(2) + listOf("session_callback", code), listOf(status(attempt).terminalEvent, terminal.getString("error_code"),
                terminal.getString("result_source"), terminal.getInt("platform_status")))
            assertEquals(expected[2], ShadowToast.getTextOfLatestToast())
        }
    }
}
