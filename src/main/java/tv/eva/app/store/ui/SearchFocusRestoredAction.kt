/*
 * No-argument callback that reports its stored key to onFocusRestored.
 */
package tv.eva.app.store.ui

private class SearchFocusRestoredAction(
    private val onFocusRestored: (String) -> Unit,
    private val key: String,
) : () -> Unit {
    override fun invoke() {
        onFocusRestored(key)
    }
}
