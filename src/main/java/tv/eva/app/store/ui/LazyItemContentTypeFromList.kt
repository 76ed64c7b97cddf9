/*
 * Maps a list index to a content type by applying contentType to items[index].
 */
package tv.eva.app.store.ui

private class LazyItemContentTypeFromList(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
