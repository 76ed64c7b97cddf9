/*
 * Keeps app-store install attempts and a bounded outbox of telemetry events in a local SQLite
 * database, so an install's progress and outcome survive process restarts. beginAttempt creates or
 * reuses an attempt row, and handoff, waitForPermission and attachSession move it through the
 * installer. append queues each event; a terminal event closes its attempt and stores the outcome
 * under a metadata key. A sender drains the outbox with nextEvents, then calls acknowledge or
 * deliveryFailed. The events table is capped, and older non-terminal events are evicted so every
 * open attempt keeps a free slot for its terminal event.
 */
package tv.eva.app.store.telemetry

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.io.IOException
import java.util.UUID
import org.json.JSONObject

/**
 * Uses the application context and schema version 1, so onUpgrade runs only if a later version
 * number is ever passed in.
 */
class StoreTelemetryJournal(
    context: Context,
    databaseName: String = DATABASE,
) : SQLiteOpenHelper(context.applicationContext, databaseName, null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        // A null terminal_event_id is what marks an attempt as open everywhere in this class.
        // session_id is UNIQUE, so one installer session can belong to at most one attempt.
        db.execSQL("CREATE TABLE attempts (\n            attempt_id TEXT PRIMARY KEY, app_id INTEGER NOT NULL, package_name TEXT NOT NULL,\n            target_version INTEGER NOT NULL, initiating_version INTEGER, initiating_name TEXT,\n            started_at INTEGER NOT NULL, baseline_version INTEGER, stage TEXT NOT NULL,\n            stage_elapsed INTEGER NOT NULL, clock_id TEXT NOT NULL, handed_off INTEGER NOT NULL DEFAULT 0,\n            session_id INTEGER UNIQUE, terminal_event_id TEXT, pending_noted INTEGER NOT NULL DEFAULT 0,\n            legacy_migrated INTEGER NOT NULL DEFAULT 0, apk_path TEXT,\n            last_message TEXT NOT NULL DEFAULT '', message_taken INTEGER NOT NULL DEFAULT 0)")
        db.execSQL("CREATE TABLE events (\n            event_id TEXT PRIMARY KEY, attempt_id TEXT, payload TEXT NOT NULL, terminal INTEGER NOT NULL,\n            created_at INTEGER NOT NULL, failures INTEGER NOT NULL DEFAULT 0)")
        // Supports the oldest-first scan by created_at that makeRoom uses to pick eviction
        // victims.
        db.execSQL("CREATE INDEX events_created ON events(created_at, event_id)")
        // Holds the dropped_events counter, last_client_seen, the legacy_pending_migrated flag and
        // one terminal:<attemptId> outcome per closed attempt.
        db.execSQL("CREATE TABLE metadata (key TEXT PRIMARY KEY, value TEXT NOT NULL)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // No migration path exists, so any version change fails with an IOException.
        throw IOException("Unsupported telemetry journal upgrade: $oldVersion to $newVersion")
    }

    /**
     * Commits only if block returns normally; a thrown exception, including a failed check, rolls
     * back every write. An early return@transaction still counts as normal return and commits.
     */
    private fun <T> transaction(block: (SQLiteDatabase) -> T): T {
        val db = writableDatabase
        db.beginTransaction()
        return try { block(db).also { db.setTransactionSuccessful() } } finally { db.endTransaction() }
    }

    /**
     * Repeated starts for the same app, package and target version reuse the open attempt's id.
     * Otherwise the method prunes old attempts, refuses a new one once 128 are open, and evicts
     * events to reserve a terminal slot for the new attempt.
     */
    fun beginAttempt(
        appId: Long,
        packageName: String,
        targetVersion: Long,
        versionCode: Long,
        versionName: String,
        baseline: Long?,
        now: Long,
        elapsed: Long,
        clockId: String,
    ): String = transaction { db ->
        findActive(db, appId, packageName, targetVersion)?.let { return@transaction it.id }
        // Pruning runs first, so expired closed attempts and their outcome keys are cleared before
        // limits are checked.
        prune(db, now)
        val activeAttempts = count(db, "attempts", "terminal_event_id IS NULL")
        // The +1 reserves room for the new attempt's own terminal event. For example, with 3 open
        // attempts and 2044 events, 2044 + 4 reaches 2048, so one non-terminal event is evicted.
        // If only terminal events remain, makeRoom returns false.
        if (activeAttempts >= MAX_ACTIVE_ATTEMPTS || !makeRoom(db, activeAttempts + 1)) {
            throw IOException("Не удалось сохранить состояние установки. Освободите место и повторите.")
        }
        val id = UUID.randomUUID().toString()
        db.insertOrThrow("attempts", null, ContentValues().apply {
            put("attempt_id", id); put("app_id", appId); put("package_name", packageName)
            put("target_version", targetVersion); put("initiating_version", versionCode); put("initiating_name", versionName)
            // Absent baselines are stored as SQL NULL, so readOptionalLong returns null for them.
            put("started_at", now); if (baseline == null) putNull("baseline_version") else put("baseline_version", baseline)
            put("stage", "download"); put("stage_elapsed", elapsed); put("clock_id", clockId)
        })
        id
    }

    /**
     * terminalEvent is the stored outcome name, which can differ from the raw event name.
     * terminalRecorded is true whenever the attempt is closed, even if no outcome key exists.
     */
    data class AttemptStatus(
        val handedOff: Boolean,
        val stage: String,
        val terminalEvent: String?,
        val terminalRecorded: Boolean,
        val apkPath: String?,
    )

    /**
     * The outcome key is read only for closed attempts; open attempts get a null terminalEvent.
     */
    fun attemptStatus(id: String): AttemptStatus? {
        val item = attempt(id) ?: return null
        val terminal = item.terminalEventId?.let { metadata(readableDatabase, "terminal:$id") }
        return AttemptStatus(item.handedOff, item.stage, terminal, item.terminalEventId != null, item.apkPath)
    }

    fun findActive(appId: Long, packageName: String, targetVersion: Long): Attempt? =
        findActive(readableDatabase, appId, packageName, targetVersion)

    /**
     * If several open rows match, the most recently started one wins.
     */
    private fun findActive(db: SQLiteDatabase, appId: Long, packageName: String, targetVersion: Long): Attempt? =
        db.query("attempts", null, "app_id=? AND package_name=? AND target_version=? AND terminal_event_id IS NULL",
            arrayOf(appId.toString(), packageName, targetVersion.toString()), null, null, "started_at DESC", "1")
            .use { if (it.moveToFirst()) readAttempt(it) else null }

    fun attempt(id: String): Attempt? = attempt(readableDatabase, id)

    private fun attempt(db: SQLiteDatabase, id: String): Attempt? =
        db.query("attempts", null, "attempt_id=?", arrayOf(id), null, null, null)
            .use { if (it.moveToFirst()) readAttempt(it) else null }

    /**
     * Lists open attempts already handed to the installer, oldest first.
     */
    fun pending(): List<Attempt> = readableDatabase.query(
        "attempts", null, "terminal_event_id IS NULL AND handed_off=1", null, null, null, "started_at ASC",
    ).use { cursor -> buildList { while (cursor.moveToNext()) add(readAttempt(cursor)) } }

    /**
     * If the attempt is unknown or already closed, check throws IllegalStateException and the
     * transaction rolls back.
     */
    fun handoff(id: String, apkPath: String) = transaction { db ->
        val updated = db.update("attempts", ContentValues().apply {
            put("handed_off", 1); put("apk_path", apkPath)
        }, "attempt_id=? AND terminal_event_id IS NULL", arrayOf(id))
        check(updated == 1) { "Installation attempt is no longer active" }
    }

    /**
     * Clearing handed_off keeps the attempt out of pending(). Unlike handoff, an unknown or closed
     * id is silently ignored.
     */
    fun waitForPermission(id: String) {
        writableDatabase.update("attempts", ContentValues().apply { put("handed_off", 0) }, "attempt_id=? AND terminal_event_id IS NULL", arrayOf(id))
    }

    /**
     * Rebinding the same session id succeeds. The update fails when the attempt is closed or
     * already bound to another session.
     */
    fun attachSession(id: String, sessionId: Int) = transaction { db ->
        val rows = db.update("attempts", ContentValues().apply { put("session_id", sessionId) },
            "attempt_id=? AND terminal_event_id IS NULL AND (session_id IS NULL OR session_id=?)",
            arrayOf(id, sessionId.toString()))
        check(rows == 1) { "Installation session does not match attempt" }
    }

    /**
     * Returns true when the event was queued and false when it was skipped. Skips are events for
     * unknown or closed attempts, a terminal event without an attempt id, a repeat
     * install_not_completed, a throttled client_seen, or a non-terminal event with no room.
     */
    fun append(payload: JSONObject, terminal: Boolean, message: String, elapsed: Long, clockId: String): Boolean =
        transaction { db ->
            val attemptId = payload.optString("install_attempt_id").takeIf { it.isNotBlank() }
            if (terminal && attemptId == null) return@transaction false
            val attempt = attemptId?.let { attempt(db, it) }
            if (attemptId != null && (attempt == null || attempt.terminalEventId != null)) return@transaction false
            val event = payload.getString("event")
            // install_not_completed is queued at most once per attempt, because pending_noted is
            // set when the first one is stored.
            if (event == "install_not_completed" && attempt?.pendingNoted == true) return@transaction false
            val occurredAt = payload.getLong("client_occurred_at_ms")
            if (event == "client_seen") {
                val last = metadata(db, "last_client_seen")?.toLongOrNull() ?: 0L
                // client_seen is throttled to once per 24 hours. For example, with last at 1000,
                // an event at 1000 + 3600000 is skipped. A time earlier than last passes, so a
                // clock set back cannot suppress it.
                if (occurredAt >= last && occurredAt - last < 24L * 60 * 60 * 1000) return@transaction false
            }
            // Keep room for the terminal events of all still active attempts
            val pending = (count(db, "attempts", "terminal_event_id IS NULL") - if (terminal) 1 else 0).coerceAtLeast(0)
            // A terminal event fills its own attempt's reserved slot. With 5 open attempts, a
            // terminal event reserves 4 slots plus its own row.
            if (!makeRoom(db, pending)) {
                // A terminal event that cannot fit throws and rolls back, leaving the attempt
                // open. A non-terminal event is counted as dropped instead.
                if (terminal) throw IOException("Telemetry terminal event reservation exhausted")
                incrementDropped(db)
                return@transaction false
            }
            val dropped = metadata(db, "dropped_events")?.toLongOrNull() ?: 0L
            // Each stored payload carries the running drop total at write time; nothing here
            // resets it.
            payload.put("dropped_events_count", dropped)
            val eventId = payload.getString("event_id")
            db.insertOrThrow("events", null, ContentValues().apply {
                put("event_id", eventId); put("attempt_id", attemptId); put("payload", payload.toString())
                // created_at is the client occurrence time, so eviction and delivery order follow
                // when events happened, not when they were written.
                put("terminal", if (terminal) 1 else 0); put("created_at", occurredAt)
            })
            if (attempt != null) {
                if (terminal) {
                    // A validation failure caused by a signature conflict is recorded under its
                    // own outcome name.
                    val terminalEvent =
                        if (event == "apk_validation_failed" &&
                            payload.optString("error_type") == "StoreApkSignatureConflict"
                        ) {
                            "apk_signature_conflict"
                        } else {
                            event
                        }
                    setMetadata(db, "terminal:${attempt.id}", terminalEvent)
                }
                // The stage falls back to the current one when the payload has none. stage_elapsed
                // and clock_id are refreshed on every event for the attempt.
                db.update("attempts", ContentValues().apply {
                    if (terminal) put("terminal_event_id", eventId)
                    if (event == "install_not_completed") put("pending_noted", 1)
                    // Any event whose name ends in permission_required clears handed_off, as
                    // waitForPermission does.
                    if (event.endsWith("permission_required")) put("handed_off", 0)
                    put("stage", payload.optString("stage", attempt.stage)); put("stage_elapsed", elapsed); put("clock_id", clockId)
                    // The message is cut to 500 characters and marked unread for takeMessage; a
                    // blank message keeps the previous one.
                    if (message.isNotBlank()) { put("last_message", message.take(500)); put("message_taken", 0) }
                }, "attempt_id=? AND terminal_event_id IS NULL", arrayOf(attempt.id))
            }
            // The throttle timestamp advances only when a client_seen event is actually queued.
            if (event == "client_seen") setMetadata(db, "last_client_seen", occurredAt.toString())
            true
        }

    /**
     * Events that have failed less go first, then older ones, with rowid breaking ties. Failing
     * events sink behind fresh ones but are never removed here.
     */
    fun nextEvents(limit: Int = 32): List<QueuedEvent> = readableDatabase.query(
        "events", arrayOf("event_id", "payload", "failures"), null, null, null, null, "failures ASC, created_at ASC, rowid ASC", limit.toString(),
    ).use { cursor -> buildList { while (cursor.moveToNext()) add(QueuedEvent(cursor.getString(0), cursor.getString(1), cursor.getInt(2))) } }

    fun acknowledge(id: String) { writableDatabase.delete("events", "event_id=?", arrayOf(id)) }
    fun deliveryFailed(id: String) { writableDatabase.execSQL("UPDATE events SET failures=failures+1 WHERE event_id=?", arrayOf(id)) }
    fun hasEvents(): Boolean = count(readableDatabase, "events", "1=1") > 0

    /**
     * Returns the unread message of the most recently started attempt that has one and marks it
     * read, so each message is returned once. Returns an empty string when none is left.
     */
    fun takeMessage(): String = transaction { db ->
        val item = db.query("attempts", arrayOf("attempt_id", "last_message"), "message_taken=0 AND last_message<>''", null, null, null, "started_at DESC", "1")
            .use { if (it.moveToFirst()) it.getString(0) to it.getString(1) else null }
        item?.let { db.update("attempts", ContentValues().apply { put("message_taken", 1) }, "attempt_id=?", arrayOf(it.first)) }
        item?.second.orEmpty()
    }

    /**
     * Imports one legacy pending install at most. The flag is set even when the arguments are
     * invalid, so this runs once per database.
     */
    fun migrateLegacy(packageName: String?, appId: Long, target: Long, started: Long) = transaction { db ->
        if (metadata(db, "legacy_pending_migrated") != null) return@transaction
        if (!packageName.isNullOrBlank() && appId > 0 && target > 0) db.insertOrThrow("attempts", null, ContentValues().apply {
            put("attempt_id", UUID.randomUUID().toString()); put("app_id", appId); put("package_name", packageName)
            put("target_version", target); put("started_at", started); put("stage", "installer"); put("stage_elapsed", 0); put("clock_id", "legacy")
            // handed_off is 1 so pending() picks the imported attempt up; no initiating version or
            // name is known for it.
            put("handed_off", 1); put("legacy_migrated", 1)
        })
        setMetadata(db, "legacy_pending_migrated", "1")
    }

    // Evicts the oldest non-terminal events until the reserved slots fit
    private fun makeRoom(db: SQLiteDatabase, reserved: Int): Boolean {
        // Terminal events are never evicted, and each eviction bumps dropped_events. When only
        // terminal events remain and the limit is still reached, the method returns false.
        while (count(db, "events", "1=1") + reserved >= MAX_EVENTS) {
            val oldest = db.rawQuery("SELECT event_id FROM events WHERE terminal=0 ORDER BY created_at ASC LIMIT 1", null)
                .use { if (it.moveToFirst()) it.getString(0) else null } ?: return false
            db.delete("events", "event_id=?", arrayOf(oldest)); incrementDropped(db)
        }
        return true
    }

    /**
     * Deletes closed attempts started over 30 days ago whose events are all gone from the outbox.
     * It then removes outcome keys whose attempt row no longer exists; substr from position 10
     * skips the nine-character terminal: prefix.
     */
    private fun prune(db: SQLiteDatabase, now: Long) {
        db.delete(
            "attempts",
            "terminal_event_id IS NOT NULL AND started_at<? AND NOT EXISTS (SELECT 1 FROM events WHERE events.attempt_id=attempts.attempt_id)",
            arrayOf((now - TOMBSTONE_MS).toString()),
        )
        db.execSQL("DELETE FROM metadata WHERE key LIKE 'terminal:%' AND substr(key,10) NOT IN (SELECT attempt_id FROM attempts)")
    }

    /**
     * Table and condition are interpolated into the SQL, so callers pass only fixed strings.
     */
    private fun count(db: SQLiteDatabase, table: String, where: String): Int = db.rawQuery("SELECT COUNT(*) FROM $table WHERE $where", null).use { it.moveToFirst(); it.getInt(0) }
    private fun metadata(db: SQLiteDatabase, key: String): String? = db.query("metadata", arrayOf("value"), "key=?", arrayOf(key), null, null, null).use { if (it.moveToFirst()) it.getString(0) else null }
    private fun setMetadata(db: SQLiteDatabase, key: String, value: String) {
        db.insertWithOnConflict("metadata", null, ContentValues().apply { put("key", key); put("value", value) }, SQLiteDatabase.CONFLICT_REPLACE)
    }
    private fun incrementDropped(db: SQLiteDatabase) {
        // The counter is stored as text, and an unreadable value restarts from 0.
        setMetadata(db, "dropped_events", ((metadata(db, "dropped_events")?.toLongOrNull() ?: 0L) + 1).toString())
    }

    private fun readText(cursor: Cursor, column: String) = cursor.getString(cursor.getColumnIndexOrThrow(column))
    private fun readLong(cursor: Cursor, column: String): Long = cursor.getLong(cursor.getColumnIndexOrThrow(column))
    /**
     * Returns null for SQL NULL instead of getLong's 0.
     */
    private fun readOptionalLong(cursor: Cursor, column: String): Long? =
        cursor.getColumnIndexOrThrow(column).takeUnless(cursor::isNull)?.let(cursor::getLong)

    /**
     * Expects every attempts column in the cursor, as the queries above select all columns. Flags
     * are true only when the column holds exactly 1.
     */
    private fun readAttempt(cursor: Cursor): Attempt = Attempt(
        id = readText(cursor, "attempt_id"), appId = readLong(cursor, "app_id"), packageName = readText(cursor, "package_name"),
        targetVersion = readLong(cursor, "target_version"), initiatingVersion = readOptionalLong(cursor, "initiating_version"),
        initiatingName = readText(cursor, "initiating_name"), startedAt = readLong(cursor, "started_at"),
        baselineVersion = readOptionalLong(cursor, "baseline_version"), stage = readText(cursor, "stage"),
        stageElapsed = readLong(cursor, "stage_elapsed"), clockId = readText(cursor, "clock_id"), handedOff = readLong(cursor, "handed_off") == 1L,
        sessionId = readOptionalLong(cursor, "session_id")?.toInt(), terminalEventId = readText(cursor, "terminal_event_id"),
        pendingNoted = readLong(cursor, "pending_noted") == 1L, legacyMigrated = readLong(cursor, "legacy_migrated") == 1L,
        apkPath = readText(cursor, "apk_path"),
    )
    data class Attempt(
        val id: String,
        val appId: Long,
        val packageName: String,
        val targetVersion: Long,
        val initiatingVersion: Long?,
        val initiatingName: String?,
        val startedAt: Long,
        val baselineVersion: Long?,
        val stage: String,
        val stageElapsed: Long,
        val clockId: String,
        val handedOff: Boolean,
        val sessionId: Int?,
        val terminalEventId: String?,
        val pendingNoted: Boolean,
        val legacyMigrated: Boolean,
        val apkPath: String?,
    )
    data class QueuedEvent(
        val id: String,
        val payload: String,
        val failures: Int,
    )
    companion object {
        const val DATABASE = "eva_store_telemetry_v2.db"
        private const val MAX_ACTIVE_ATTEMPTS = 128
        private const val MAX_EVENTS = 2048
        // Thirty days in milliseconds, 2592000000, the age after which pruning may delete a closed
        // attempt.
        private const val TOMBSTONE_MS = 30L * 24 * 60 * 60 * 1000
    }
}
