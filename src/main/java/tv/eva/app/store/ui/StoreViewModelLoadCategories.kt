/*
 * Loads categories on the IO dispatcher and, unless a newer catalog load has begun, stores them,
 * keeping the selected category only if it still exists.
 */
package tv.eva.app.store.ui

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

internal suspend fun StoreViewModel.applyLoadedCategories(generation: Int, force: Boolean) {
    try {
        val categories = withContext(Dispatchers.IO) { fetchCategories(force) }

        if (generation != catalogGeneration) return
        _state.update { state ->
            val selected = state.selectedCategory
                .takeIf { selectedId -> categories.any { it.id == selectedId } }
                ?: "all"
            state.copy(categories = categories, selectedCategory = selected)
        }
        // Saved after the update, so the stored choice includes any fallback to "all".
        preferences.selectedCategoryId = _state.value.selectedCategory
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        // Failures leave the current categories in place.
    }
}
