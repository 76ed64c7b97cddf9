/*
 * Accepted installation identity: package, chosen signer digest, current signers, optional version
 * and APK hash.
 */
package tv.eva.app.store.install

data class StoreRatingInstallation(
    val packageName: String,
    val signerSha256: String,
    val currentSigners: Set<String> = setOf(signerSha256),
    val versionCode: Long? = null,
    val apkSha256: String? = null
)
