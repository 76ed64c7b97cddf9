/*
 * Signer digests of a package or APK, with rotation history and flags saying what was verified.
 */
package tv.eva.app.store.install

data class StoreSignerSet(
    val current: Set<String>,
    val history: Set<String> = current,
    val multiple: Boolean = current.size > 1,
    val currentVerified: Boolean = false,
    val historyVerified: Boolean = false,
    val historyComplete: Boolean = false
)
