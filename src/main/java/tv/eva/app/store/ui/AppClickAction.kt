/*
 * Wraps an app and key as a no-argument callback that passes both to onAppClick.
 */
package tv.eva.app.store.ui

import tv.eva.app.store.model.StoreApp

private class AppClickAction(
    private val onAppClick: (StoreApp, String) -> Unit,
    private val app: StoreApp,
    private val key: String,
) : () -> Unit {
    override fun invoke() {
        onAppClick(app, key)
    }
}
