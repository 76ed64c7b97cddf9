/*
 * Wraps a single rating-eligibility check for one store app. It passes the view model's
 * application context and the app's package name to StoreRatingAccess, and suspends until the
 * eligibility comes back.
 */
package tv.eva.app.store.ui

import tv.eva.app.store.install.StoreRatingAccess
import tv.eva.app.store.install.StoreRatingEligibility
import tv.eva.app.store.model.StoreApp

internal class RateAppEligibility(
    private val model: StoreViewModel,
    private val app: StoreApp,
    private val requireExactArtifact: Boolean
) {
    /**
     * Always checks for submitting; requireExactArtifact is passed through.
     */
    suspend operator fun invoke(): StoreRatingEligibility = StoreRatingAccess.check(
        context = model.appContext,
        targetPackage = app.packageName,
        card = app,
        submitting = true,
        requireExactArtifact = requireExactArtifact
    )
}
