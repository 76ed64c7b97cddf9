/*
 * Invoking it passes the held queue items to the model's bulkStore.create and returns the update
 * batch it creates.
 */
package tv.eva.app.store.ui

import tv.eva.app.store.updates.StoreUpdateBatch
import tv.eva.app.store.updates.StoreUpdateQueueItem

internal class StartUpdateAllBatch(
    private val model: StoreViewModel,
    private val items: List<StoreUpdateQueueItem>,
) {
    suspend operator fun invoke(): StoreUpdateBatch = model.bulkStore.create(items)
}
