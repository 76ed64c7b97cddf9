package tv.eva.app.store.ui

import tv.eva.app.store.install.StoreRatingAccess
import tv.eva.app.store.install.StoreRatingEligibility
import tv.eva.app.store.model.StoreApp

private class RefreshRatingAccessEligibility(
    private val model: StoreViewModel,
    private val app: StoreApp
) {
    /**
     * Omits force and inspectOtherVariant, so check's defaults apply, unlike RateAppEligibility.
     */
    suspend operator fun invoke(): StoreRatingEligibility =
        StoreRatingAccess.check(model.appContext, app.packageName, app)
}
