package tv.eva.app.store.ui

import tv.eva.app.store.install.StoreRatingAccess
import tv.eva.app.store.install.StoreRatingEligibility
import tv.eva.app.store.model.StoreApp

private class RateAppEligibility(
    private val model: StoreViewModel,
    private val app: StoreApp,
    private val otherVariant: Boolean
) {
    /**
     * Always forces a fresh check; otherVariant is passed through as inspectOtherVariant.
     */
    suspend operator fun invoke(): StoreRatingEligibility = StoreRatingAccess.check(
        context = model.appContext,
        installedPackage = app.packageName,
        app = app,
        force = true,
        inspectOtherVariant = otherVariant
    )
}
