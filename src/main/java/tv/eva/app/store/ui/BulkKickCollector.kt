/*
 * Flow collector that ignores each emitted Long and calls kickBulk on the view model.
 */
package tv.eva.app.store.ui

import kotlinx.coroutines.flow.FlowCollector

internal class BulkKickCollector(
    private val viewModel: StoreViewModel,
) : FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        viewModel.kickBulk()
    }
}
