/*
 * Keeps a small on-disk queue of store update batches in a JSON file written through AtomicFile,
 * and tracks which revision of each batch an uploader has confirmed. Every public method takes the
 * per-file lock, reads the whole envelope, changes it in memory and writes it back. create and
 * update also call onChange, so a scheduler can later fetch pendingSnapshots and report each sent
 * revision through acknowledge. The selected id marks the batch that current returns, and
 * dismissCompleted clears it without removing the record.
 */
package tv.eva.app.store.updates

import android.content.Context
import android.util.AtomicFile
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import tv.eva.app.store.telemetry.StoreTelemetry
import tv.eva.app.store.telemetry.StoreUpdateBatchScheduler

/**
 * By default the file lives under noBackupFilesDir, and onChange hands the app context to
 * StoreUpdateBatchScheduler after each create or update.
 */
class StoreUpdateQueueStore(
    context: Context,
    private val file: File =
        File(context.noBackupFilesDir, "store/update-queue.json"),
    private val onChange: (Context) -> Unit =
        StoreUpdateBatchScheduler::schedule,
) {
    /**
     * payload is the encoded JSON of the batch's latest revision; that revision is what the
     * uploader passes back to acknowledge.
     */
    data class Snapshot(val batchId: String, val revision: Long, val payload: String)

    private val app = context.applicationContext
    private val atomic = AtomicFile(file)
    /**
     * Instances that point at the same canonical path share one lock object, so separate stores on
     * one file still run one at a time; the map is guarded by synchronizing on itself.
     */
    private val lock = synchronized(locks) {
        locks.getOrPut(file.canonicalPath) { Any() }
    }

    /**
     * Returns null when nothing is selected or the file is absent; a damaged file surfaces as
     * IOException from read.
     */
    fun current(): StoreUpdateBatch? = synchronized(lock) {
        val state = read()
        return state.records.firstOrNull { it.batch.batchId == state.selected }?.batch
    }

    /**
     * Item counts from 1 to MAX_ITEMS pass; any batch that is not yet complete blocks creation
     * with IllegalStateException.
     */
    fun create(items: List<StoreUpdateQueueItem>): StoreUpdateBatch = synchronized(lock) {
        require(items.isNotEmpty() && items.size <= MAX_ITEMS)
        val state = read()
        check(state.records.all { it.batch.isComplete }) {
            "Сначала завершите или продолжите сохраненную очередь"
        }
        // Fully acknowledged records are discarded here, so only records still waiting for upload
        // survive into the new file.
        val pending = state.records.filter { it.acknowledged < it.batch.revision }
        // Leave room for the new batch so the file never holds more than MAX_RECORDS records.
        val pruneCount = pending.size - (MAX_RECORDS - 1)
        // Records are kept oldest first, so the oldest pending ones go: 16 pending gives 16 - 15 =
        // 1 pruned, while 10 pending gives -5, which is clamped to 0.
        val pruned = pending.take(pruneCount.coerceAtLeast(0))
        check(pruned.all { it.batch.isComplete })
        val records = pending.drop(pruned.size)
        // The running count of pruned reports is carried into the new batch so the uploader can
        // report the loss.
        val dropped = state.dropped + pruned.size
        val now = System.currentTimeMillis()
        val batch = StoreUpdateBatch(
            batchId = UUID.randomUUID().toString(),
            revision = 1, installationId = StoreTelemetry.installationId(app),
            storePackageName = app.packageName, isQa = StoreTelemetry.isQa(app),
            initiatingVersionCode = 10L,
            initiatingVersionName = "1.1.4",
            reportingVersionCode = 10L,
            reportingVersionName = "1.1.4", startedAtMs = now,
            updatedAtMs = now, state = StoreUpdateBatchState.RUNNING, items = items,
            droppedBatchReports = dropped,
        )
        // The new batch becomes the selected one and is appended last with acknowledged 0, so
        // revision 1 is pending at once.
        write(Envelope(batch.batchId, records + Record(batch, 0), dropped))
        schedule()
        return batch
    }

    /**
     * Looks the batch up among all records, not only the selected one, and returns null if the id
     * is unknown.
     */
    fun update(batchId: String, change: (StoreUpdateBatch) -> StoreUpdateBatch): StoreUpdateBatch? = synchronized(lock) {
        val state = read()
        val current = state.records.firstOrNull { it.batch.batchId == batchId }?.batch ?: return null
        val requested = change(current)
        // An unchanged result writes nothing and schedules nothing.
        if (requested == current) return current
        require(
            requested.batchId == current.batchId &&
                requested.items.size == current.items.size,
        )
        // Only the progress fields of an item may change; its target must stay the same.
        require(
            requested.items.zip(current.items).all { (next, old) ->
                next.copy(
                    attemptId = old.attemptId,
                    status = old.status,
                    reason = old.reason,
                ) == old
            },
        ) { "Queue target identity cannot change" }
        // The revision comes from the stored batch, not from the caller. The timestamp never moves
        // backwards: stored 5000 with a clock reading of 4000 keeps 5000.
        val next = requested.copy(
            revision = current.revision + 1,
            reportingVersionCode = 10L,
            reportingVersionName = "1.1.4",
            updatedAtMs = System.currentTimeMillis()
                .coerceAtLeast(current.updatedAtMs),
        )
        val records = state.records.map {
            if (it.batch.batchId == batchId) it.copy(batch = next) else it
        }
        write(state.copy(records = records))
        schedule()
        return next
    }

    /**
     * The record stays on disk, so an unsent completed batch can still be uploaded; only current
     * stops returning it.
     */
    fun dismissCompleted() {
        synchronized(lock) {
            val state = read()
            val selected = state.records.firstOrNull { it.batch.batchId == state.selected }
            if (selected?.batch?.isComplete == true) {
                write(state.copy(selected = null))
            }
        }
    }

    /**
     * Each record yields at most one snapshot, always its latest state, so earlier unsent
     * revisions are covered by the newest payload.
     */
    fun pendingSnapshots(): List<Snapshot> = synchronized(lock) {
        read().records.filter { it.acknowledged < it.batch.revision }.map {
            Snapshot(it.batch.batchId, it.batch.revision, it.batch.encode().toString())
        }
    }

    fun hasPendingSnapshots(): Boolean = synchronized(lock) {
        read().records.any { it.acknowledged < it.batch.revision }
    }

    /**
     * Ignores unknown ids and revisions that are stale or ahead of the batch. With acknowledged 2
     * and revision 5, acks of 2 and 6 do nothing, while 4 is stored and the record stays pending.
     */
    fun acknowledge(batchId: String, revision: Long) {
        synchronized(lock) {
            val state = read()
            val record = state.records.firstOrNull { it.batch.batchId == batchId } ?: return
            if (revision <= record.acknowledged || revision > record.batch.revision) return
            write(state.copy(records = state.records.map {
                if (it.batch.batchId == batchId) it.copy(acknowledged = revision) else it
            }))
        }
    }

    private fun schedule() {
        // A failing scheduler must not undo a write that has already succeeded, so its exceptions
        // are dropped.
        runCatching { onChange(app) }
    }

    private fun read(): Envelope {
        // A leftover ".bak" means AtomicFile may still recover the data, so read only reports an
        // empty queue when both files are missing.
        if (!file.exists() && !File(file.path + ".bak").exists()) return Envelope(null, emptyList())
        return try {
            val raw = atomic.openRead().use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(8192)
                while (true) {
                    val count = input.read(buffer)
                    if (count < 0) break
                    // Stops with an error as soon as the content grows past MAX_FILE_BYTES,
                    // instead of first loading a huge file.
                    check(output.size() + count <= MAX_FILE_BYTES) { "Queue file too large" }
                    output.write(buffer, 0, count)
                }
                output.toByteArray()
            }.toString(Charsets.UTF_8)
            val json = JSONObject(raw)
            check(json.getInt("format") == 1)
            val records = json.getJSONArray("records")
            check(records.length() <= MAX_RECORDS)
            // A missing, blank or JSON-null selected field all read as no selection.
            Envelope(
                selected = json.optString("selected").takeUnless { json.isNull("selected") || it.isBlank() },
                dropped = json.optLong("dropped", 0),
                records = (0 until records.length()).map { index ->
                    val item = records.getJSONObject(index)
                    Record(item.getJSONObject("snapshot").decode(), item.getLong("acknowledged"))
                },
            )
        } catch (error: Exception) {
            throw IOException("Не удалось прочитать сохраненную очередь обновлений", error)
        }
    }

    private fun write(value: Envelope) {
        val json = JSONObject().put("format", 1).put("dropped", value.dropped)
            .put("selected", value.selected ?: JSONObject.NULL)
            .put("records", JSONArray().apply {
                value.records.forEach { record ->
                    put(
                        JSONObject().put("snapshot", record.batch.encode())
                            .put("acknowledged", record.acknowledged),
                    )
                }
            })
        val bytes = json.toString().toByteArray(Charsets.UTF_8)
        // The size is checked before any disk change, so an oversized envelope leaves the existing
        // file untouched.
        check(bytes.size <= MAX_FILE_BYTES)
        val folder = file.parentFile!!
        if (!folder.isDirectory && !folder.mkdirs()) throw IOException("Не удалось сохранить очередь")
        val stream = atomic.startWrite()
        try {
            stream.write(bytes)
            atomic.finishWrite(stream)
        } catch (error: Throwable) {
            // failWrite discards the partial write so the previous file stays in place; the
            // original error is then rethrown.
            atomic.failWrite(stream)
            throw error
        }
    }

    /**
     * Null attempt ids and reasons are written as JSON null, not omitted, and enums use their wire
     * values.
     */
    private fun StoreUpdateBatch.encode(): JSONObject = JSONObject().apply {
        put("schema_version", 1)
        put("installation_id", installationId)
        put("store_package_name", storePackageName)
        put("batch_id", batchId)
        put("revision", revision)
        put("initiating_store_version_code", initiatingVersionCode)
        put("initiating_store_version_name", initiatingVersionName)
        put("reporting_store_version_code", reportingVersionCode)
        put("reporting_store_version_name", reportingVersionName)
        put("is_qa", isQa)
        put("started_at_ms", startedAtMs)
        put("client_updated_at_ms", updatedAtMs)
        put("state", state.wire)
        put("reporting_dropped_batches", droppedBatchReports)
        put("items", JSONArray().apply {
            for (item in items) {
                put(
                    JSONObject().put("index", item.index).put("app_id", item.appId)
                        .put("package_name", item.packageName)
                        .put("target_version_code", item.targetVersion).put("title", item.title)
                        .put("attempt_id", item.attemptId ?: JSONObject.NULL)
                        .put("status", item.status.wire).put("reason", item.reason ?: JSONObject.NULL),
                )
            }
        })
    }

    private fun JSONObject.decode(): StoreUpdateBatch {
        val decodedItems = getJSONArray("items")
        // Batches must hold 1 to MAX_ITEMS items, and each item's index must match its position.
        check(decodedItems.length() in 1..MAX_ITEMS)
        val decoded = (0 until decodedItems.length()).map { index ->
            val item = decodedItems.getJSONObject(index)
            check(item.getInt("index") == index)
            StoreUpdateQueueItem(
                index = index, appId = item.getLong("app_id"),
                packageName = item.getString("package_name"),
                targetVersion = item.getLong("target_version_code"),
                title = item.getString("title"),
                attemptId = item.optString("attempt_id").takeUnless { it.isBlank() || it == "null" },
                status = StoreUpdateItemStatus.entries.first { it.wire == item.getString("status") },
                reason = item.optString("reason").takeUnless { it.isBlank() || it == "null" },
            )
        }
        return StoreUpdateBatch(
            batchId = getString("batch_id"), revision = getLong("revision"),
            installationId = getString("installation_id"),
            storePackageName = getString("store_package_name"), isQa = getBoolean("is_qa"),
            initiatingVersionCode = getLong("initiating_store_version_code"),
            initiatingVersionName = getString("initiating_store_version_name"),
            reportingVersionCode = getLong("reporting_store_version_code"),
            reportingVersionName = getString("reporting_store_version_name"),
            startedAtMs = getLong("started_at_ms"), updatedAtMs = getLong("client_updated_at_ms"),
            state = StoreUpdateBatchState.entries.first { it.wire == getString("state") },
            items = decoded, droppedBatchReports = optLong("reporting_dropped_batches", 0),
        )
    }

    /**
     * acknowledged is the highest revision the uploader confirmed; 0 means none yet.
     */
    private data class Record(val batch: StoreUpdateBatch, val acknowledged: Long)
    /**
     * records are kept oldest first, and dropped is a running count of pruned pending records.
     */
    private data class Envelope(
        val selected: String?,
        val records: List<Record>,
        val dropped: Long = 0,
    )

    companion object {
        /**
         * Entries are never removed, so the map holds one lock per distinct path for the life of
         * the process.
         */
        private val locks = mutableMapOf<String, Any>()
        private const val MAX_ITEMS = 128
        /**
         * This limit is checked both when reading and when create prunes, so a file never holds
         * more records than this.
         */
        private const val MAX_RECORDS = 16
        private const val MAX_FILE_BYTES = 4 * 1024 * 1024
    }
}
