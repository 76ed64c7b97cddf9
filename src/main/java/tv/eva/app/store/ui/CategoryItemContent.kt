/*
 * Draws the category chip at one lazy-list index, reading the category from items and the
 * selection from state, and reports clicks by category id.
 */
package tv.eva.app.store.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import tv.eva.app.store.model.StoreCategory

internal class CategoryItemContent(
    private val items: List<StoreCategory>,
    private val state: StoreUiState,
    private val onCategoryClick: (String) -> Unit,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        with(scope) {
            val category = items[index]
            // The chip is never shown as selected while updatesOnly is on, even if
            // selectedCategory matches this id.
            val selected = !state.updatesOnly && state.selectedCategory == category.id
            StoreChip(
                category.id,
                category.title,
                selected,
                onClick = { onCategoryClick(category.id) },
            )
        }
    }
}
