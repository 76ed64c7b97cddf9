package tv.eva.app.store.telemetry

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import tv.eva.app.EvaNetwork
import tv.eva.app.store.api.StoreApi
import tv.eva.app.store.updates.StoreUpdateQueueStore
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

/**
 * Posts each pending update-queue snapshot and acknowledges it only when the answer names the same
 * batch_id and revision.
 */
class StoreUpdateBatchWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        try {
            val store = StoreUpdateQueueStore(applicationContext)
            for (snapshot in store.pendingSnapshots()) {
                val request = Request.Builder()
                    .url(StoreApi.serverUrl() + "/api/store/v2/update-batches")
                    .header("Accept", "application/json")
                    .header("User-Agent", "EvaStore/2 AndroidTV")
                    .post(snapshot.payload.toRequestBody("application/json; charset=utf-8".toMediaType()))
                    .build()
                val accepted = client.newCall(request).awaitResponse().use { response ->
                    val root = runCatching { JSONObject(response.peekBody(8_192).string()) }.getOrNull()
                    response.isSuccessful && root?.optString("batch_id") == snapshot.batchId &&
                        root.optLong("revision", -1L) == snapshot.revision
                }
                if (accepted) store.acknowledge(snapshot.batchId, snapshot.revision)
            }
            // A snapshot that was not accepted, or a revision written meanwhile, is sent again.
            if (store.hasPendingSnapshots()) Result.retry() else Result.success()
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            Result.retry()
        }
    }

    companion object {
        private val client by lazy {
            EvaNetwork.apiClient.newBuilder()
                .callTimeout(10L, TimeUnit.SECONDS)
                .build()
        }
    }
}
