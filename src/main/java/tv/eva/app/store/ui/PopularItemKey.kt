/*
 * Maps a list index to the key function's result for the popular entry there.
 */
package tv.eva.app.store.ui

import tv.eva.app.store.model.StorePopularApp

internal class PopularItemKey(
    private val key: (StorePopularApp) -> Any,
    private val items: List<StorePopularApp>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
