/*
 * Renders one featured entry of a lazy list as a StoreFeaturedCard and tags the card with a key
 * built from the app id.
 */
package tv.eva.app.store.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import tv.eva.app.store.model.StoreApp

internal class FeaturedItem(
    private val items: List<StoreApp>,
    private val state: StoreUiState,
    private val featuredWidth: Dp,
    private val compact: Boolean,
    private val returnFocusKey: String?,
    private val onFocusRestored: (String) -> Unit,
    private val onAppClick: (StoreApp, String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) = with(scope) {
        val app = items[index]
        // For app id 7 the key is "featured-7"; the card asks for initial focus only when this
        // matches returnFocusKey, and both callbacks receive it.
        val key = "featured-${app.id}"
        StoreFeaturedCard(
            app = app,
            appState = state.appStates[app.id],
            width = featuredWidth,
            compact = compact,
            requestInitialFocus = returnFocusKey == key,
            onFocusRestored = { onFocusRestored(key) },
            onClick = { onAppClick(app, key) },
        )
    }
}
