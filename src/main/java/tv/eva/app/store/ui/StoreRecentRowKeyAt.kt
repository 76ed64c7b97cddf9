/*
 * Turns a per-item key function into a key lookup by index over items.
 */
package tv.eva.app.store.ui

internal class StoreRecentRowKeyAt<T : Any>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
