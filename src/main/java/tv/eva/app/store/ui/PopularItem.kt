/*
 * Renders one popular entry of a lazy list as a StoreCompactCard with its download count, keyed by
 * the app id.
 */
package tv.eva.app.store.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import tv.eva.app.store.model.StoreApp
import tv.eva.app.store.model.StorePopularApp

internal class PopularItem(
    private val items: List<StorePopularApp>,
    private val state: StoreUiState,
    private val popularWidth: Dp,
    private val gridCardHeight: Float,
    private val returnFocusKey: String?,
    private val onFocusRestored: (String) -> Unit,
    private val onAppClick: (StoreApp, String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) = with(scope) {
        val item = items[index]
        // For app id 7 the key is "popular-7", which differs from the featured and catalog keys
        // for the same app, so only this card matches returnFocusKey.
        val key = "popular-${item.app.id}"
        // Each composition scans state.apps for the catalog copy, but appState and the click still
        // use item.app's id and object.
        StoreCompactCard(
            // Prefer the catalog's copy of the app when it is listed there.
            app = state.apps.firstOrNull { it.id == item.app.id } ?: item.app,
            appState = state.appStates[item.app.id],
            width = popularWidth,
            cardHeight = gridCardHeight,
            downloads = item.downloads,
            requestInitialFocus = returnFocusKey == key,
            onFocusRestored = { onFocusRestored(key) },
            onClick = { onAppClick(item.app, key) },
        )
    }
}
