/*
 * Rules for a download in the READY phase. belongsTo tells whether a state holds an installable
 * file for a given app. reconcileReadyFile turns READY into ERROR, clearing the path and byte
 * count, when its file has vanished.
 */
package tv.eva.app.store.install

import java.io.File
import tv.eva.app.store.model.StoreDownloadPhase
import tv.eva.app.store.model.StoreDownloadState

internal object StorePendingInstallPolicy {
    fun belongsTo(state: StoreDownloadState, appId: Long?): Boolean =
        appId != null &&
            state.appId == appId &&
            state.phase == StoreDownloadPhase.READY &&
            !state.readyFilePath.isNullOrBlank()

    fun reconcileReadyFile(state: StoreDownloadState): StoreDownloadState {
        if (state.phase != StoreDownloadPhase.READY) return state
        val file = state.readyFilePath?.let(::File)
        // A zero-length file counts as missing too.
        if (file?.isFile == true && file.length() > 0L) return state
        return state.copy(
            phase = StoreDownloadPhase.ERROR,
            downloadedBytes = 0L,
            readyFilePath = null,
            message = "Загруженный APK удален. Нажмите «Повторить», чтобы скачать его заново."
        )
    }
}
