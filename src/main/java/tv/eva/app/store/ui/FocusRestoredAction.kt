/*
 * Binds a key so onFocusRestored can run as a no-argument callback.
 */
package tv.eva.app.store.ui

private class FocusRestoredAction(
    private val onFocusRestored: (String) -> Unit,
    private val key: String,
) : () -> Unit {
    override fun invoke() {
        onFocusRestored(key)
    }
}
