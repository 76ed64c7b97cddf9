/*
 * Adapts a per-item content-type function into a lookup by index over a fixed list.
 */
package tv.eva.app.store.ui

internal class StoreRecentRowContentTypeAt<T : Any>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
