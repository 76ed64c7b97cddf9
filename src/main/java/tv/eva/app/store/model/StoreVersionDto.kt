/*
 * Has the same fields as StoreVersion, except that the byte count is named size instead of
 * sizeBytes; signing also defaults to null.
 */
package tv.eva.app.store.model

import tv.eva.app.store.install.StoreSigningMetadata

data class StoreVersionDto(
    val name: String,
    val code: Long,
    val minSdk: Int?,
    val targetSdk: Int?,
    val architectures: List<String>,
    val size: Long,
    val sha256: String,
    val signing: StoreSigningMetadata? = null
)
