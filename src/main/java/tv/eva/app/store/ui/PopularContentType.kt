/*
 * Adapts a per-entry content-type function into a lookup by index over a fixed popular-app list.
 */
package tv.eva.app.store.ui

import tv.eva.app.store.model.StorePopularApp

internal class PopularContentType(
    private val contentType: (StorePopularApp) -> Any?,
    private val items: List<StorePopularApp>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
