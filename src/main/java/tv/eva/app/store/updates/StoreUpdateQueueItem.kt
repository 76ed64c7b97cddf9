/*
 * One update queue entry: target app, version and title, plus an optional attempt id, a status and
 * a reason.
 */
package tv.eva.app.store.updates

data class StoreUpdateQueueItem(
    val index: Int,
    val appId: Long,
    val packageName: String,
    val targetVersion: Long,
    val title: String,
    val attemptId: String? = null,
    val status: StoreUpdateItemStatus = StoreUpdateItemStatus.QUEUED,
    val reason: String? = null,
)
