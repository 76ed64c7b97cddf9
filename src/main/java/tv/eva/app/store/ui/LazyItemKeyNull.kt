/*
 * List key function that ignores its item and always returns null.
 */
package tv.eva.app.store.ui

private object LazyItemKeyNull : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
