/*
 * Bridges OkHttp's callback API to coroutines and maps download HTTP statuses to exception types.
 * consumeCancellable enqueues the call, runs consume on the response inside the callback and then
 * closes it. Cancelling the coroutine cancels the call, and the finally block waits until the
 * callback has finished before returning.
 */
package tv.eva.app.store.download

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal suspend fun <T> Call.consumeCancellable(
    consume: (Response) -> T,
): T {
    // Completed once the callback is done, so the caller never returns while the response is still in use.
    val finished = CompletableDeferred<Unit>()
    try {
        return suspendCancellableCoroutine { continuation ->
            continuation.invokeOnCancellation { cancel() }
            try {
                enqueue(object : Callback {
                    override fun onFailure(call: Call, error: IOException) {
                        try {
                            if (continuation.isActive) continuation.resumeWithException(error)
                        } finally {
                            finished.complete(Unit)
                        }
                    }

                    override fun onResponse(call: Call, response: Response) {
                        try {
                            val result = response.use {
                                // A response that arrives after the call was cancelled is closed
                                // without being consumed.
                                if (call.isCanceled()) throw IOException("Download cancelled")
                                consume(it)
                            }
                            // The isActive checks prevent a second resume when cancellation races
                            // the callback.
                            if (continuation.isActive) continuation.resume(result)
                        } catch (error: Exception) {
                            if (continuation.isActive) continuation.resumeWithException(error)
                        } finally {
                            finished.complete(Unit)
                        }
                    }
                })
            } catch (error: Exception) {
                // If enqueue throws, no callback will ever run, so finished is completed here to
                // keep the finally block from waiting forever.
                finished.complete(Unit)
                if (continuation.isActive) continuation.resumeWithException(error)
            }
        }
    } finally {
        // NonCancellable lets this wait run even though the coroutine may already be cancelled.
        withContext(NonCancellable) { finished.await() }
    }
}

/**
 * 404 and 409 get the stale-card subtype; every other code gets the plain HTTP exception.
 */
internal fun downloadHttpError(code: Int): StoreDownloadHttpException = when (code) {
    404, 409 -> StoreDownloadStaleCardException(code)
    else -> StoreDownloadHttpException(code)
}
