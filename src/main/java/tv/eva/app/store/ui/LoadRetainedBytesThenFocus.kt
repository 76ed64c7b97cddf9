/*
 * Reads the retained storage size off the main thread into Compose state, then waits briefly and
 * moves focus to the first item.
 */
package tv.eva.app.store.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import tv.eva.app.EvaStorageCleanup

internal suspend fun loadRetainedBytesThenFocus(
    context: Context,
    retainedBytes: MutableState<Long>,
    first: FocusRequester,
) {
    retainedBytes.value = withContext(Dispatchers.IO) {
        // Any failure reading the size yields 0 bytes rather than throwing.
        runCatching { EvaStorageCleanup.retainedBytes(context) }.getOrDefault(0L)
    }
    delay(120)
    runCatching { first.requestFocus() }
}
