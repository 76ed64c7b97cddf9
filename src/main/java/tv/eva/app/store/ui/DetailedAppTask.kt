/*
 * Fetches the full app record for one id from the repository, and errors reach the caller.
 */
package tv.eva.app.store.ui

import tv.eva.app.store.model.StoreApp

internal class DetailedAppTask(
    private val model: StoreViewModel,
    private val id: Long,
) {
    suspend operator fun invoke(): StoreApp {
        return model.repository.loadApp(id)
    }
}
