/*
 * Suspend step that raises the shared sourceIndex state by one on each call, for example from 0 to
 * 1.
 */
package tv.eva.app.store.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

private class StoreAppImageSourceIndexStep(
    private val sourceIndex: MutableState<Int>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        sourceIndex.value = sourceIndex.value + 1
    }
}
