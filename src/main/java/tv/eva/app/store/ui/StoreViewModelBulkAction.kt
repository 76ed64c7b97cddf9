/*
 * Runs a bulk action, rethrowing cancellation and passing any other exception to bulkError.
 */
package tv.eva.app.store.ui

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update

internal suspend fun StoreViewModel.bulkAction(action: suspend () -> Unit) {
    try {
        action()
    } catch (cancelled: CancellationException) {
        // Cancellation must propagate; other failures are reported to the UI.
        throw cancelled
    } catch (error: Exception) {
        bulkError(error)
    } finally {
        // The finally block runs on success, error and cancellation, so the bulk command and
        // running flags are cleared and kickBulk is called every time.
        bulkCommand = false
        _state.update { it.copy(bulkRunning = false) }
        kickBulk()
    }
}
