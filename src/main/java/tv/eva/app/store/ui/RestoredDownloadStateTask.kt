/*
 * Asks the download manager for a recovery state for one card, and any thrown exception yields
 * null instead.
 */
package tv.eva.app.store.ui

import tv.eva.app.store.model.StoreApp
import tv.eva.app.store.model.StoreDownloadState

internal class RestoredDownloadStateTask(
    private val model: StoreViewModel,
    private val card: StoreApp,
) {
    suspend operator fun invoke(): StoreDownloadState? {
        return runCatching { model.downloadManager.recoveryState(card) }.getOrNull()
    }
}
