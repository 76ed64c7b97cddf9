package tv.eva.app.store.ui

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

/**
 * Waits the same 120 ms as the other first-focus requests, then asks for focus; true only when
 * focus moved (a requester not attached yet gives false).
 */
internal suspend fun focusOnOpen(focus: FocusRequester): Boolean {
    delay(120)
    return runCatching { focus.requestFocus() }.getOrDefault(false)
}
