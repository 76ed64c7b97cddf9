/*
 * Downloads an app's file and copies each progress update into UI state, tagged with the attempt
 * id.
 */
package tv.eva.app.store.ui

import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.update
import tv.eva.app.store.model.StoreApp

/**
 * The attempt id is read from the Ref on every callback, so a later change to it tags all progress
 * after that change.
 */
internal suspend fun StoreViewModel.downloadFile(
    app: StoreApp,
    attemptId: Ref.ObjectRef<String>,
): File = downloadManager.download(app) { progress ->
    _state.update { it.copy(downloadState = progress.copy(attemptId = attemptId.element)) }
}
