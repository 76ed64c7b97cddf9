/*
 * Invoking it submits the idea's text with the model's installation id and returns the
 * repository's Draft, holding ideaDraftMutex so it never overlaps cooldown recording; exceptions
 * from submit reach the caller.
 */
package tv.eva.app.store.ui

import kotlinx.coroutines.sync.withLock
import tv.eva.app.store.repository.StoreIdeasRepository

internal class SubmitIdeaResult(
    private val model: StoreViewModel,
    private val idea: StoreIdeaUiState,
) {
    suspend operator fun invoke(): StoreIdeasRepository.Draft {
        model.ideaDraftMutex.withLock {
            return model.ideaRepository.submit(model.installationId, idea.text)
        }
    }
}
