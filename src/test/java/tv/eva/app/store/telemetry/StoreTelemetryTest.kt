package tv.eva.app.store.telemetry

import android.content.Context
import androidx.test.core.app.ActivityScenario
import androidx.work.ListenableWorker.Result
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.UUID
import java.util.concurrent.CancellationException
import javax.net.ssl.SSLException
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import tv.eva.app.MainActivity
import tv.eva.app.RealSigningInfoShadow
import tv.eva.app.ShadowMemoryMappedFileDataSource
import tv.eva.app.StoreTestHost
import tv.eva.stubs.StoreStandInServer

/**
 * Milliseconds in one hour, used to place events and attempt start times a set number of hours
 * apart.
 */
private const val HOUR = 60L * 60 * 1000

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowMemoryMappedFileDataSource::class, RealSigningInfoShadow::class])
class StoreTelemetryTest {
    @get:Rule val host = StoreTestHost()
    private val context: Context get() = host.context
    /**
     * Fake event clock. Each add call without an explicit time takes the next value, so events
     * recorded in one test get strictly increasing times and keep their order.
     */
    private var clock = 1_000_000L

    /**
     * Builds a minimal event payload and appends it. The terminal flag is taken from
     * StoreTelemetryPolicy.isTerminal, so the helper cannot disagree with the policy. The default
     * for at is evaluated on each call, and a fresh UUID is used unless an id is given. It returns
     * append's Boolean, which the journal tests read as accepted or refused.
     */
    private fun StoreTelemetryJournal.add(
        name: String, attempt: String? = null, message: String = "", at: Long = ++clock, errorType: String? = null, id: String = UUID.randomUUID().toString(),
    ) = append(
        JSONObject().put("event_id", id).put("event", name).put("client_occurred_at_ms", at).put("install_attempt_id", attempt).put("error_type", errorType),
        StoreTelemetryPolicy.isTerminal(name), message, 0, "test",
    )

    /**
     * Starts an attempt with a fixed version code and name. By default the package name is derived
     * from the app id and the start time is the real clock, so tests that age an attempt pass an
     * earlier now.
     */
    private fun StoreTelemetryJournal.begin(appId: Long, packageName: String = "p$appId", target: Long = 2, baseline: Long? = null, now: Long = System.currentTimeMillis()) =
        beginAttempt(appId, packageName, target, 10, "1.0", baseline, now, 0, "test")

    /**
     * Reads up to 4096 pending events as parsed JSON, which is more than the 2048 the slot test
     * fills.
     */
    private fun StoreTelemetryJournal.events() = nextEvents(4096).map { JSONObject(it.payload) }

    @Test fun scheduledWorkerDeliversRecordedEventsAndDeletesEachAcknowledged() {
        val journal = StoreTelemetry.journal(context)
        ActivityScenario.launch(MainActivity::class.java).use {
            // Launching the main activity must record both the first-seen event and the catalog
            // refresh. The wait ends only once both appear in the journal.
            host.await(20_000) { journal.events().map { it.getString("event") }.containsAll(listOf("client_seen", "catalog_refresh_completed")) }
        }
        val attempt = journal.begin(2, "tv.standin.kadr", 4)
        // An IOException under download_failed is checked at the end of this test to arrive as
        // error_code io at stage download.
        runBlocking { StoreTelemetry.finishAttempt(context, attempt, "download_failed", "Нет связи", IOException("reset")) }
        val sent = journal.events().map { it.getString("event_id") }
        val workManager = WorkManager.getInstance(context)
        // The delivery work is unique under this name, so single() also asserts that it was
        // enqueued exactly once.
        val work = workManager.getWorkInfosForUniqueWork("eva_store_telemetry_delivery_v2").get().single()
        // The test driver holds the work until its constraints are marked met. Without this call
        // the wait below would time out.
        WorkManagerTestInitHelper.getTestDriver(context)!!.setAllConstraintsMet(work.id)
        host.await(20_000) { workManager.getWorkInfoById(work.id).get()!!.state.isFinished }
        // Each event the server acknowledged is deleted, so an empty journal means every sent
        // event was accepted.
        assertFalse(journal.hasEvents())
        val received = StoreStandInServer.telemetryEvents()
        // The server must receive the same ids in the same order the journal listed them.
        assertEquals(sent, received.map { it.getString("event_id") })
        // The store's own version, as its update-queue reports and idea submissions give it.
        assertEquals(setOf(10L to "1.1.4"), received.map { it.getLong("store_version_code") to it.getString("store_version_name") }.toSet())
        val failed = received.single { it.getString("event") == "download_failed" }
        assertEquals(listOf(attempt, "io", "download"), listOf("install_attempt_id", "error_code", "stage").map(failed::getString))
    }

    /**
     * Shows that the worker counts failures and moves past a plain refusal, but stops the whole
     * run on 429 or a 5xx and asks WorkManager to retry.
     */
    @Test fun workerStopsOn429And5xxAndMovesOnOtherwise() {
        val journal = StoreTelemetry.journal(context)
        listOf("a", "b", "c", "d").forEach { journal.add(it, id = it) }
        val server = MockWebServer().apply { start() }
        System.setProperty("eva.store.server_url", server.url("/").toString().trimEnd('/'))
        fun deliver(vararg answers: Pair<Int, String>): Result {
            // The expected request count is the current count plus one per queued answer. The
            // check after doWork proves the worker sent exactly that many, with no extra request
            // after it stopped.
            val asked = server.requestCount + answers.size
            answers.forEach { (code, id) -> server.enqueue(MockResponse().setResponseCode(code).setBody("""{"acknowledged_event_id":"$id","status":"accepted"}""")) }
            return runBlocking { TestListenableWorkerBuilder<StoreTelemetryWorker>(context).build().doWork() }
                .also { assertEquals(asked, server.requestCount) }
        }
        // 400 on a moves on, 200 on b deletes it, and 503 on c ends the run, so d is never sent
        // and the result is retry.
        assertEquals(Result.retry(), deliver(400 to "a", 200 to "b", 503 to "c"))
        // b is gone, while a and c each carry one failure. d, never tried, is listed ahead of
        // them.
        assertEquals(listOf("d" to 0, "a" to 1, "c" to 1), journal.nextEvents().map { it.id to it.failures })
        // A single 429 on d also ends the run with retry.
        assertEquals(Result.retry(), deliver(429 to "d"))
        // Once all three remaining events are acknowledged, the run succeeds and the journal is
        // empty.
        assertEquals(Result.success(), deliver(200 to "a", 200 to "c", 200 to "d"))
        assertFalse(journal.hasEvents())
        server.shutdown()
    }

    @Test fun policy() {
        assertEquals(
            listOf(true, true, true, true, true, true, true, true, false, false),
            listOf(
                "install_succeeded", "install_failed", "install_aborted", "install_cancelled", "download_failed", "download_cancelled",
                "apk_validation_failed", "installer_open_failed", "install_not_completed", "client_seen",
            ).map(StoreTelemetryPolicy::isTerminal),
        )
        // The arguments are expected id, status code, acknowledged id and status. Both accepted
        // and duplicate count with a 2xx code. A mismatched id, a rejected status, a 500 or an
        // empty id do not count.
        val ack = StoreTelemetryPolicy::isAcknowledged
        assertEquals(
            listOf(true, true, false, false, false, false),
            listOf(
                ack("e", 200, "e", "accepted"), ack("e", 201, "e", "duplicate"), ack("e", 200, "f", "accepted"),
                ack("e", 200, "e", "rejected"), ack("e", 500, "e", "accepted"), ack("", 200, "", "accepted"),
            ),
        )
        // The cause chain loops back to itself. The expected unknown shows that the classification
        // walks the chain without hanging on a cycle.
        val loop = RuntimeException("loop")
        loop.initCause(IllegalStateException("back", loop))
        // Specific causes found deeper in the chain win over a plain IOException, as the timeout,
        // dns and cancelled cases show. A plain IOException with none gives io. Here
        // ConnectException over SSLException gives connection.
        assertEquals(
            listOf(null, "timeout", "dns", "connection", "tls", "cancelled", "io", "unknown", "security", "unknown"),
            listOf(
                null, IOException("read", SocketTimeoutException()), RuntimeException(IOException(UnknownHostException("host"))),
                ConnectException().apply { initCause(SSLException("handshake")) }, IllegalStateException(SSLException("handshake")),
                IOException(RuntimeException(CancellationException())), RuntimeException(IOException("disk")),
                IllegalStateException("bad"), SecurityException("denied"), loop,
            ).map(StoreTelemetryPolicy::classifyError),
        )
        // The delay doubles from 30 s per failure: 1 gives 60 s, and 9 gives 30 000 × 2^9 = 15 360
        // 000. From 10 it is capped at 21 600 000 ms (6 h), which also covers 64 without overflow.
        // Zero and negative counts give the 30 s floor.
        assertEquals(
            listOf(30_000L, 30_000L, 60_000L, 15_360_000L, 21_600_000L, 21_600_000L),
            listOf(-1, 0, 1, 9, 10, 64).map(StoreTelemetryPolicy::retryDelayMillis),
        )
    }

    @Test fun journalTerminalEventsSessionsAndMessages() {
        val journal = StoreTelemetryJournal(context, "rules.db")
        val attempt = journal.begin(1)
        // While the app's attempt is still open, beginning again returns the same id.
        assertEquals(attempt, journal.begin(1))
        // A terminal event with no attempt and any event for an unknown attempt are refused. After
        // the attempt's terminal event, both the later success and the later progress event are
        // refused.
        assertEquals(
            listOf(false, false, true, true, false, false),
            listOf(
                journal.add("install_failed"),
                journal.add("download_started", "unknown-attempt"),
                journal.add("download_started", attempt, message = "Загрузка"),
                journal.add("apk_validation_failed", attempt, message = "Другая подпись", errorType = "StoreApkSignatureConflict"),
                journal.add("install_succeeded", attempt),
                journal.add("download_progress", attempt),
            ),
        )
        // The status takes the validation failure's stage and its error type, whose class-style
        // name comes back as apk_signature_conflict.
        assertEquals(StoreTelemetryJournal.AttemptStatus(false, "download", "apk_signature_conflict", true, null), journal.attemptStatus(attempt))
        // The terminal event's message is handed out once, and a second call gets nothing further.
        assertEquals(listOf("Другая подпись", ""), listOf(journal.takeMessage(), journal.takeMessage()))

        // After a terminal event, the same app gets a new attempt id.
        val next = journal.begin(1)
        val other = journal.begin(2)
        assertNotEquals(attempt, next)
        // Attaching the same session twice is accepted.
        journal.attachSession(next, 7)
        journal.attachSession(next, 7)
        // A second, different session for the same attempt is refused with IllegalStateException.
        assertThrows(IllegalStateException::class.java) { journal.attachSession(next, 8) }
        // A session already attached to one attempt cannot be attached to another.
        assertThrows(Exception::class.java) { journal.attachSession(other, 7) }
    }

    @Test fun journalReservedSlotsDroppedCountAndDailyClientSeen() {
        val journal = StoreTelemetryJournal(context, "slots.db")
        val attempt = journal.begin(1)
        // 2048 non-terminal events fill the journal. Only 2047 are kept, because one slot stays
        // free, and the extra event is dropped.
        repeat(2048) { journal.add("catalog_cards_ready") }
        assertEquals(2047, journal.nextEvents(4096).size)
        // The newest kept event reports that one event was dropped.
        assertEquals(1L, journal.events().maxBy { it.getLong("client_occurred_at_ms") }.getLong("dropped_events_count"))
        // A terminal event still fits, taking the reserved slot to reach 2048, and it carries the
        // dropped count as well.
        assertTrue(journal.add("install_failed", attempt))
        assertEquals(2048, journal.nextEvents(4096).size)
        assertEquals(1L, journal.events().single { it.getString("event") == "install_failed" }.getLong("dropped_events_count"))

        val seen = StoreTelemetryJournal(context, "seen.db")
        // client_seen is kept once per day. 240 h and 241 h fall on the same day, and 264 h is the
        // next. Going back to 240 h is accepted again.
        assertEquals(
            listOf(true, false, true, true),
            listOf(240 * HOUR, 241 * HOUR, 264 * HOUR, 240 * HOUR).map { seen.add("client_seen", at = it) },
        )
    }

    /**
     * Packages are installed at set versions, and attempts are aged around the 24 h mark, to check
     * how pending installs are resolved.
     */
    @Test fun reconcileBaselineTargetAndNotCompletedAfterADay() {
        host.install("tv.standin.kadr", 3)
        host.install("tv.standin.efir", 2)
        val prefs = context.getSharedPreferences("eva_store_telemetry", Context.MODE_PRIVATE)
        // The old single-install preference keys are seeded before the journal is opened.
        prefs.edit().putString("pending_package", "tv.standin.efir").putLong("pending_app_id", 1).putLong("pending_version", 2)
            .putLong("pending_started_at", 5).commit()
        val journal = StoreTelemetry.journal(context)
        // Opening the journal moves the old keys into it and clears them from preferences.
        assertNull(prefs.getString("pending_package", null))
        val legacy = journal.pending().single()
        assertTrue(legacy.legacyMigrated)
        // Migrating the same values again leads to no second legacy outcome in the results below.
        journal.migrateLegacy("tv.standin.efir", 1, 2, 5)
        val now = System.currentTimeMillis()
        val update = journal.begin(2, "tv.standin.kadr", 4, baseline = 3)
        val reinstall = journal.begin(11, "tv.standin.efir", 2, baseline = 2)
        // volna is never installed and started 25 h ago, so it is past one day. peredacha started
        // 23 h ago and is not yet past it.
        val stale = journal.begin(6, "tv.standin.volna", 2, now = now - 25 * HOUR)
        val young = journal.begin(5, "tv.standin.peredacha", 5, now = now - 23 * HOUR)
        // Only attempts handed off to the installer are considered by reconciliation.
        listOf(update, reinstall, stale, young).forEach { journal.handoff(it, "/apk") }
        fun outcomes() = journal.events().filter { it.optString("result_source") == "package_reconciliation" }
            .map { it.getString("install_attempt_id") to it.getString("event") }

        runBlocking { StoreTelemetry.reconcilePendingInstall(context) }
        // The legacy efir attempt reached its target 2 and succeeds. kadr is still at its baseline
        // 3, reinstall's efir equals its baseline 2, and young is under a day, so none of them
        // resolve.
        assertEquals(listOf(legacy.id to "install_succeeded", stale to "install_not_completed"), outcomes())
        host.install("tv.standin.kadr", 4)
        runBlocking { StoreTelemetry.reconcilePendingInstall(context) }
        // kadr now reaches its target 4, so the update succeeds on the second pass.
        assertEquals(listOf(legacy.id to "install_succeeded", stale to "install_not_completed", update to "install_succeeded"), outcomes())
        // Resolved successes leave the pending list, while the stale, young and reinstall attempts
        // remain.
        assertEquals(listOf(stale, young, reinstall), journal.pending().map { it.id })
        assertEquals("Приложение установлено", StoreTelemetry.takeInstallMessage(context))
    }
}
