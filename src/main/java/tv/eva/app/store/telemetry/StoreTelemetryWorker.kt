/*
 * Delivers journaled telemetry events to the store server, one POST per event. Each event leaves
 * the journal only when the server acknowledges it by id; otherwise it is marked failed. A 429 or
 * 5xx status stops the batch and asks WorkManager to retry. The run succeeds only when the journal
 * is empty. awaitResponse bridges OkHttp's callback API into a cancellable suspend call.
 */
package tv.eva.app.store.telemetry

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject
import tv.eva.app.EvaNetwork
import tv.eva.app.store.api.StoreApi
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class StoreTelemetryWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    /**
     * The companion mutex serialises overlapping runs, such as the one-time and periodic requests,
     * within this process.
     */
    override suspend fun doWork(): Result = deliveryLock.withLock { deliver() }

    private suspend fun deliver(): Result = withContext(Dispatchers.IO) {
        val base = StoreApi.serverUrl().trimEnd('/')
        // A malformed server URL yields retry rather than failure, so the work stays scheduled.
        val url = (base + "/api/store/v2/telemetry").toHttpUrlOrNull() ?: return@withContext Result.retry()
        // QA builds may only report to loopback hosts.
        if (StoreTelemetry.isQa(applicationContext) && url.host !in setOf("localhost", "127.0.0.1", "::1")) {
            return@withContext Result.retry()
        }
        try {
            val journal = StoreTelemetry.journal(applicationContext)
            val events = journal.nextEvents()
            for (event in events) {
                val request = Request.Builder()
                    .url(url)
                    .header("Accept", "application/json")
                    .header("User-Agent", "EvaStore/2 AndroidTV")
                    .post(event.payload.toRequestBody("application/json; charset=utf-8".toMediaType()))
                    .build()
                var delivered = false
                var statusForFailure = 0
                client.newCall(request).awaitResponse().use { response ->
                    statusForFailure = response.code
                    // peekBody reads at most 8,192 bytes without consuming the stream; non-JSON or
                    // truncated bodies give a null root and the event is not acknowledged.
                    val root = runCatching { JSONObject(response.peekBody(8_192).string()) }.getOrNull()
                    delivered = StoreTelemetryPolicy.isAcknowledged(
                        event.id,
                        response.code,
                        root?.optString("acknowledged_event_id"),
                        root?.optString("status")
                    )
                }
                if (delivered) {
                    journal.acknowledge(event.id)
                } else {
                    journal.deliveryFailed(event.id)
                    // Other rejections, e.g. a 400, are recorded and the loop moves on to the next
                    // event.
                    if (statusForFailure == 429 || statusForFailure >= 500) return@withContext Result.retry()
                }
            }
            // Events that are still journaled, failed ones included, keep the work retrying.
            if (journal.hasEvents()) Result.retry() else Result.success()
        } catch (error: CancellationException) {
            // Coroutine cancellation is rethrown instead of being turned into a retry, so a
            // stopped worker ends promptly.
            throw error
        } catch (_: Exception) {
            // Any other exception, including an IOException from awaitResponse, results in a
            // retry.
            Result.retry()
        }
    }

    companion object {
        // Keeps concurrent worker runs from delivering the same events twice.
        private val deliveryLock = Mutex()

        /**
         * Built once from the shared API client with a 10-second limit on each whole call.
         */
        private val client by lazy {
            EvaNetwork.apiClient.newBuilder()
                .callTimeout(10L, TimeUnit.SECONDS)
                .build()
        }
    }
}

/** Enqueues the call and resumes with the open response; cancelling the coroutine cancels the call. */
internal suspend fun Call.awaitResponse(): Response = suspendCancellableCoroutine { continuation ->
    continuation.invokeOnCancellation { cancel() }
    enqueue(object : Callback {
        override fun onFailure(call: Call, e: IOException) {
            // Resumes only a live continuation; after cancellation the failure is dropped.
            if (continuation.isActive) continuation.resumeWithException(e)
        }

        override fun onResponse(call: Call, response: Response) {
            // A response arriving after cancellation is closed here, because no caller will close
            // it.
            if (continuation.isActive) continuation.resume(response) else response.close()
        }
    })
}
