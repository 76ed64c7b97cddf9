/*
 * Immutable description of one app version: name, numeric code, optional SDK levels,
 * architectures, byte size and SHA-256 string.
 */
package tv.eva.app.store.model

import tv.eva.app.store.install.StoreSigningMetadata

/**
 * signing defaults to null, so callers may leave it out.
 */
data class StoreVersion(
    val name: String,
    val code: Long,
    val minSdk: Int?,
    val targetSdk: Int?,
    val architectures: List<String>,
    val sizeBytes: Long,
    val sha256: String,
    val signing: StoreSigningMetadata? = null
)
