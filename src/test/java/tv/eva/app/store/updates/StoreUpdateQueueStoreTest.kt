package tv.eva.app.store.updates

import android.os.Looper
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tv.eva.app.StoreTestHost
import tv.eva.app.store.telemetry.StoreUpdateBatchWorker
import tv.eva.stubs.StoreStandInServer

@RunWith(RobolectricTestRunner::class)
class StoreUpdateQueueStoreTest {
    @get:Rule val host = StoreTestHost()

    /**
     * Indexes start at 0 and every target version is 2; packages are tv.standin.p0, p1 and so on.
     */
    private fun items(count: Int) = List(count) { StoreUpdateQueueItem(it, it + 1L, "tv.standin.p$it", 2, "App $it") }

    /**
     * Sets every item to the given status with attempt id "a<index>" and the batch to the given
     * state; the !! fails if the batch id is not found.
     */
    private fun StoreUpdateQueueStore.progress(batch: StoreUpdateBatch, status: StoreUpdateItemStatus, state: StoreUpdateBatchState = batch.state) =
        update(batch.batchId) { b -> b.copy(state = state, items = b.items.map { it.copy(status = status, attemptId = "a${it.index}") }) }!!

    @Test fun onlyProgressChangesOneUnfinishedQueueRevisionsAndAcknowledgement() {
        // Counts calls of the store's schedule callback, the third constructor argument.
        var scheduled = 0
        val file = File(host.context.noBackupFilesDir, "store/update-queue.json")
        val store = StoreUpdateQueueStore(host.context, file) { scheduled++ }
        val batch = store.create(items(2))
        assertEquals(1, scheduled)
        // A second batch cannot be created while one is unfinished.
        assertThrows(IllegalStateException::class.java) { store.create(items(1)) }
        // Changing an item's target version, or dropping items, is refused.
        assertThrows(IllegalArgumentException::class.java) {
            store.update(batch.batchId) { b -> b.copy(items = b.items.map { it.copy(targetVersion = 3) }) }
        }
        assertThrows(IllegalArgumentException::class.java) { store.update(batch.batchId) { b -> b.copy(items = b.items.take(1)) } }
        // An update that changes nothing keeps revision 1 and schedules nothing.
        assertEquals(1L, store.update(batch.batchId) { it }!!.revision)
        assertEquals(1, scheduled)

        val running = store.progress(batch, StoreUpdateItemStatus.DOWNLOADING)
        assertEquals(2L, running.revision)
        assertEquals(2, scheduled)
        // What a restarted app reads back.
        assertEquals(running, StoreUpdateQueueStore(host.context, file) {}.current())
        // Only revision 2 is pending, and its JSON payload carries that number.
        assertEquals(listOf(2L), store.pendingSnapshots().map { it.revision })
        assertEquals(2L, JSONObject(store.pendingSnapshots().single().payload).getLong("revision"))
        // Acknowledging an older or a newer revision leaves 2 pending; only the exact number
        // clears it.
        store.acknowledge(batch.batchId, 1)
        store.acknowledge(batch.batchId, 3)
        assertEquals(listOf(2L), store.pendingSnapshots().map { it.revision })
        store.acknowledge(batch.batchId, 2)
        assertFalse(store.hasPendingSnapshots())

        val done = store.progress(running, StoreUpdateItemStatus.SUCCEEDED, StoreUpdateBatchState.COMPLETED)
        assertEquals(listOf(3L), store.pendingSnapshots().map { it.revision })
        // Dismissing the completed batch removes it from current() but keeps its unacknowledged
        // snapshot.
        store.dismissCompleted()
        assertNull(store.current())
        // The finished queue is reported until acknowledged, beside the new one.
        val next = store.create(items(1))
        assertEquals(next, store.current())
        assertEquals(listOf(done.batchId to 3L, next.batchId to 1L), store.pendingSnapshots().map { it.batchId to it.revision })
    }

    @Test fun reportsDeliveredThroughWorkManagerAndAcknowledgedOnlyWhenTheAnswerNamesThem() {
        val store = StoreUpdateQueueStore(host.context)
        val batch = store.create(items(2))
        val workManager = WorkManager.getInstance(host.context)
        // create() enqueued exactly one job tagged with the worker's class name; marking its
        // constraints met lets the test driver run it.
        val work = workManager.getWorkInfosByTag(StoreUpdateBatchWorker::class.java.name).get().single()
        WorkManagerTestInitHelper.getTestDriver(host.context)!!.setAllConstraintsMet(work.id)
        val deadline = System.currentTimeMillis() + 20_000
        // Polls for up to 20 seconds, idling the main looper, until the job has finished.
        while (!workManager.getWorkInfoById(work.id).get()!!.state.isFinished && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertEquals(WorkInfo.State.SUCCEEDED, workManager.getWorkInfoById(work.id).get()!!.state)
        assertFalse(store.hasPendingSnapshots())
        assertEquals(1L, StoreStandInServer.updateBatches().getValue(batch.batchId).getLong("revision"))

        val progressed = store.progress(batch, StoreUpdateItemStatus.PREPARING)
        val wrong = MockWebServer()
        // Each answer claims acceptance in its body; the mock server serves them in order.
        fun answer(code: Int, batchId: String, revision: Long) = wrong.enqueue(
            MockResponse().setResponseCode(code).setBody(JSONObject().put("batch_id", batchId).put("revision", revision).put("status", "accepted").toString()),
        )
        // A stale revision, another batch's id, and a 503 with the right ids: none of them may
        // count as an acknowledgement.
        answer(200, batch.batchId, 1)
        answer(200, "other", 2)
        answer(503, batch.batchId, 2)
        wrong.start()
        System.setProperty("eva.store.server_url", wrong.url("/").toString().trimEnd('/'))
        repeat(3) {
            val result = runBlocking { TestListenableWorkerBuilder<StoreUpdateBatchWorker>(host.context).build().doWork() }
            // Each bad answer gives retry and leaves revision 2 pending.
            assertEquals(ListenableWorker.Result.retry(), result)
            assertEquals(listOf(2L), store.pendingSnapshots().map { it.revision })
        }
        wrong.shutdown()

        System.setProperty("eva.store.server_url", StoreStandInServer.server!!.url("/").toString().trimEnd('/'))
        val result = runBlocking { TestListenableWorkerBuilder<StoreUpdateBatchWorker>(host.context).build().doWork() }
        assertEquals(ListenableWorker.Result.success(), result)
        assertFalse(store.hasPendingSnapshots())
        assertEquals(progressed.revision, StoreStandInServer.updateBatches().getValue(batch.batchId).getLong("revision"))
    }
}
