/*
 * Fetches engagement data for one app and this installation, returning null when the call throws.
 */
package tv.eva.app.store.ui

import org.json.JSONObject

internal class EngagementTask(
    private val model: StoreViewModel,
    private val id: Long,
) {
    suspend operator fun invoke(): JSONObject? {
        return runCatching {
            model.engagementApi.getEngagement(id, model.installationId)
        }.getOrNull()
    }
}
