/*
 * Reads the idea draft while holding ideaDraftMutex, so it never overlaps other holders of that
 * lock.
 */
package tv.eva.app.store.ui

import kotlinx.coroutines.sync.withLock

internal suspend fun StoreViewModel.readDraft() = ideaDraftMutex.withLock { ideaRepository.read() }
