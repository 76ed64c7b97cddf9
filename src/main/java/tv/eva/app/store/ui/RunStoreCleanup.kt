/*
 * Runs the supplied APK cleanup, refreshes the retained-bytes state and sets a message about the
 * outcome, clearing the busy flag on every exit, including errors and cancellation.
 */
package tv.eva.app.store.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.eva.app.EvaStorageCleanup

internal suspend fun runStoreCleanup(
    onCleanupApks: suspend () -> EvaStorageCleanup.Result,
    context: Context,
    retainedBytes: MutableState<Long>,
    cleanupMessage: MutableState<String>,
    cleanupBusy: MutableState<Boolean>,
) {
    try {
        val result = onCleanupApks()
        // Recomputed on the IO dispatcher after cleanup, so the state shows what remains.
        retainedBytes.value = withContext(Dispatchers.IO) { EvaStorageCleanup.retainedBytes(context) }
        // A result of zero or fewer freed bytes shows the nothing-to-clean text.
        cleanupMessage.value =
            if (result.freedBytes > 0L) {
                "Освобождено ${formatStoreStorageSize(result.freedBytes)}"
            } else {
                "Загруженных APK для очистки нет"
            }
    } catch (e: CancellationException) {
        // Cancellation is propagated instead of being shown as a cleanup error.
        throw e
    } catch (e: Exception) {
        // Other exceptions show their own message, or a fixed text when it is null.
        cleanupMessage.value = e.message ?: "Не удалось очистить загруженные APK"
    } finally {
        cleanupBusy.value = false
    }
}
