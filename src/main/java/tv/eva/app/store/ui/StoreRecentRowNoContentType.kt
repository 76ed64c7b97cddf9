/*
 * A content-type function that returns null for any item passed to it.
 */
package tv.eva.app.store.ui

internal object StoreRecentRowNoContentType : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}
