package tv.eva.app.store.ui

import tv.eva.app.store.install.StoreRatingAccess
import tv.eva.app.store.install.StoreRatingEligibility
import tv.eva.app.store.model.StoreApp

internal class RefreshRatingAccessEligibility(
    private val model: StoreViewModel,
    private val app: StoreApp
) {
    /**
     * Omits submitting and requireExactArtifact, so check's defaults apply, unlike RateAppEligibility.
     */
    suspend operator fun invoke(): StoreRatingEligibility =
        StoreRatingAccess.check(model.appContext, app.packageName, app)
}
