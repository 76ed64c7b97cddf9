/*
 * Binds a key so that invoking this no-argument callback calls onFocusRestored with that key.
 */
package tv.eva.app.store.ui

private class PopularFocusRestoredAction(
    private val onFocusRestored: (String) -> Unit,
    private val key: String,
) : () -> Unit {
    override fun invoke() {
        onFocusRestored(key)
    }
}
