/*
 * Renders one catalog app as a full-width grid StoreCompactCard with no download count.
 */
package tv.eva.app.store.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import tv.eva.app.store.model.StoreApp

@Composable
internal fun LazyGridItemScope.StoreCatalogGridItem(
    item: StoreApp,
    state: StoreUiState,
    gridCardHeight: Float,
    returnFocusKey: String?,
    onFocusRestored: (String) -> Unit,
    onAppClick: (StoreApp, String) -> Unit,
) {
    // The key "app-<id>", for example "app-7", is compared with returnFocusKey to request focus
    // and is passed back through both callbacks.
    val key = "app-${item.id}"
    // The width comes from the grid cell through fillMaxWidth rather than from a fixed Dp value.
    StoreCompactCard(
        app = item,
        appState = state.appStates[item.id],
        modifier = Modifier.fillMaxWidth(),
        cardHeight = gridCardHeight,
        downloads = null,
        requestInitialFocus = returnFocusKey == key,
        onFocusRestored = { onFocusRestored(key) },
        onClick = { onAppClick(item, key) },
    )
}
