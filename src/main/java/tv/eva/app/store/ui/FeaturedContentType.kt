/*
 * Adapts a per-app content-type function into a lookup by index over a fixed app list.
 */
package tv.eva.app.store.ui

import tv.eva.app.store.model.StoreApp

internal class FeaturedContentType(
    private val contentType: (StoreApp) -> Any?,
    private val items: List<StoreApp>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
