/*
 * Binds a popular entry and a key; when invoked, it takes the app out of the entry and passes it
 * with the key to onAppClick.
 */
package tv.eva.app.store.ui

import tv.eva.app.store.model.StorePopularApp
import tv.eva.app.store.model.StoreApp

private class PopularAppClickAction(
    private val onAppClick: (StoreApp, String) -> Unit,
    private val popular: StorePopularApp,
    private val key: String,
) : () -> Unit {
    override fun invoke() {
        onAppClick(popular.app, key)
    }
}
