/*
 * Invoking it stores the error's nextAllowedAtMs through the idea repository while holding
 * ideaDraftMutex, which SubmitIdeaResult also holds.
 */
package tv.eva.app.store.ui

import kotlinx.coroutines.sync.withLock
import tv.eva.app.store.api.StoreApiException

internal class SubmitIdeaCooldown(
    private val model: StoreViewModel,
    private val apiError: StoreApiException,
) {
    suspend operator fun invoke(): Result<Unit> {
        model.ideaDraftMutex.withLock {
            // A repository failure comes back as a failed Result instead of being thrown.
            return runCatching { model.ideaRepository.rememberCooldown(apiError.nextAllowedAtMs) }
        }
    }
}
