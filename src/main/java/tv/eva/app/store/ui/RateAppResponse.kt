/*
 * Submits a rating for a store app through the view model's engagement API and returns the
 * server's JSON reply.
 */
package tv.eva.app.store.ui

import org.json.JSONObject
import tv.eva.app.store.api.StoreApiException
import tv.eva.app.store.install.StoreRatingAccess
import tv.eva.app.store.install.StoreRatingInstallation
import tv.eva.app.store.model.StoreApp

internal class RateAppResponse(
    private val model: StoreViewModel,
    private val app: StoreApp,
    private val rating: Int,
    private val installed: StoreRatingInstallation
) {
    suspend operator fun invoke(): JSONObject = try {
        model.engagementApi.rate(app.id, model.installationId, rating, installed)
    } catch (error: StoreApiException) {
        // Only a 403 with code rating_requires_installation is retried, and only when the
        // installation that was sent had no APK hash. Any other failure is rethrown unchanged.
        if (error.statusCode != 403 ||
            error.errorCode != "rating_requires_installation" ||
            installed.apkSha256 != null
        ) throw error
        // Retry once with a freshly inspected installation that carries an APK hash.
        val refreshedInstallation = StoreRatingAccess.check(
            context = model.appContext,
            targetPackage = app.packageName,
            card = app,
            submitting = true,
            requireExactArtifact = true
        ).installation ?: throw error
        // If the fresh check still yields no hash, a second call would send the same data. The
        // original error is rethrown instead, so at most one retry happens.
        if (refreshedInstallation.apkSha256 == null) throw error
        model.engagementApi.rate(
            app.id,
            model.installationId,
            rating,
            refreshedInstallation
        )
    }
}
