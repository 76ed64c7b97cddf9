/*
 * Draws one entry of the recent-apps row as a compact card. It picks the app by index from items
 * and its state by app id. Only the card matching the restore target gets the shared focus
 * requester.
 */
package tv.eva.app.store.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import tv.eva.app.store.model.StoreApp
import tv.eva.app.store.model.StoreAppState

internal class StoreRecentRowItem(
    private val items: List<StoreApp>,
    private val restoreIndex: Int,
    private val apps: List<StoreApp>,
    private val appStates: Map<Long, StoreAppState>,
    private val focusRequester: FocusRequester,
    private val width: Dp,
    private val height: Float,
    private val onAppClick: (StoreApp, String) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val app = items[index]
        // The source tag passed to onAppClick: for example, app id 7 gives "recent-7".
        val source = "recent-${app.id}"
        // A negative restoreIndex means there is no target. Otherwise apps, not items, is indexed
        // at restoreIndex, so the match is made by id across the two lists.
        val isRestoreTarget = restoreIndex >= 0 && apps[restoreIndex].id == app.id
        val itemModifier =
            Modifier
                .testTag("store-recent-app-${app.id}")
                .then(if (isRestoreTarget) Modifier.focusRequester(focusRequester) else Modifier)

        StoreCompactCard(
            app = app,
            appState = appStates[app.id],
            modifier = itemModifier,
            width = width,
            cardHeight = height,
            onClick = remember(onAppClick, app, source) { { onAppClick(app, source) } },
        )
    }

}
