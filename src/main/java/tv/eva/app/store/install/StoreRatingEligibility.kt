/*
 * Result of a rating check: allowed flag, user message, accepted installation.
 */
package tv.eva.app.store.install

data class StoreRatingEligibility(
    val allowed: Boolean,
    val message: String = "",
    val installation: StoreRatingInstallation? = null
)
