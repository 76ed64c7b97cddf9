/*
 * Click handler that forwards its captured app and key to onAppClick when invoked.
 */
package tv.eva.app.store.ui

import tv.eva.app.store.model.StoreApp

internal class StoreRecentRowAppClick(
    private val onAppClick: (StoreApp, String) -> Unit,
    private val app: StoreApp,
    private val key: String,
) : () -> Unit {
    override fun invoke() { onAppClick(app, key) }
}
