/*
 * An immutable snapshot of a bulk update batch with its metadata, timestamps, overall state and
 * ordered queue items. Progress counts are recomputed from item statuses on every read, so a copy
 * with new items gets fresh figures.
 */
package tv.eva.app.store.updates

data class StoreUpdateBatch(
    val batchId: String,
    val revision: Long,
    val installationId: String,
    val storePackageName: String,
    val isQa: Boolean,
    val initiatingVersionCode: Long,
    val initiatingVersionName: String,
    val reportingVersionCode: Long,
    val reportingVersionName: String,
    val startedAtMs: Long,
    val updatedAtMs: Long,
    val state: StoreUpdateBatchState,
    val items: List<StoreUpdateQueueItem>,
    val droppedBatchReports: Long = 0,
) {
    // First item whose status is not yet terminal, or null when all are done.
    val currentItem: StoreUpdateQueueItem? get() = items.firstOrNull { !it.status.terminal }
    val completedCount: Int get() = items.count { it.status.terminal }
    val successCount: Int get() = items.count { it.status == StoreUpdateItemStatus.SUCCEEDED }
    /**
     * CANCELLED items are counted as failures alongside FAILED ones.
     */
    val failedCount: Int get() = items.count { it.status == StoreUpdateItemStatus.FAILED || it.status == StoreUpdateItemStatus.CANCELLED }
    val skippedCount: Int get() = items.count { it.status == StoreUpdateItemStatus.SKIPPED }
    val totalCount: Int get() = items.size
    /**
     * Reads only the batch state, so a batch whose items are all terminal is not complete until
     * its state is COMPLETED.
     */
    val isComplete: Boolean get() = state == StoreUpdateBatchState.COMPLETED
}
