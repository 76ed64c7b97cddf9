/*
 * Waits 120 ms, then requests focus on the given requester, swallowing any failure.
 */
package tv.eva.app.store.ui

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

internal suspend fun requestTopIconFocusAfterDelay(iconFocus: FocusRequester) {
    delay(120)
    runCatching { iconFocus.requestFocus() }
}
