/*
 * Maps a list index to the key function's result for the app at that index.
 */
package tv.eva.app.store.ui

import tv.eva.app.store.model.StoreApp

internal class FeaturedItemKey(
    private val key: (StoreApp) -> Any,
    private val items: List<StoreApp>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
