/*
 * Binds an app and a key so that invoking this callback passes both unchanged to onAppClick.
 */
package tv.eva.app.store.ui

import tv.eva.app.store.model.StoreApp

private class SearchAppClickAction(
    private val onAppClick: (StoreApp, String) -> Unit,
    private val app: StoreApp,
    private val key: String,
) : () -> Unit {
    override fun invoke() {
        onAppClick(app, key)
    }
}
