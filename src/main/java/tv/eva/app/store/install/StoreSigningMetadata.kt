/*
 * Holds stored signing facts for one APK and turns them into a StoreSignerSet only when every
 * field is consistent. Any failed check returns the all-empty set with every flag false. All
 * digests are compared in trimmed, lowercase form.
 */
package tv.eva.app.store.install

data class StoreSigningMetadata(
    val schemaVersion: Int = 0, val status: String = "", val source: String = "",
    val apkSha256: String = "", val currentSignersSha256: List<String> = emptyList(),
    val currentSignersComplete: Boolean = false, val signerMode: String = "",
    val lineageSha256: List<String> = emptyList(), val lineageVerified: Boolean = false,
    val lineageComplete: Boolean = false, val minSdk: Int? = null, val maxSdk: Int? = null
) {
    internal fun signersFor(expectedApkSha256: String, sdk: Int): StoreSignerSet {
        val empty = StoreSignerSet(emptySet(), emptySet(), false, false, false, false)
        // Only schema 1 records with status verified from apksig or apksigner are used.
        if (schemaVersion != 1 || status != "verified" || source !in setOf("apksig", "apksigner")) return empty
        val actual = digest(apkSha256)
        if (actual == null || actual != digest(expectedApkSha256)) return empty
        val currentMin = minSdk; val currentMax = maxSdk
        if (currentMin == null || currentMax == null || currentMin < 1 || currentMax < currentMin
            || sdk !in currentMin..currentMax || !currentSignersComplete) return empty
        val current = currentSignersSha256.normalized()?.takeIf { it.isNotEmpty() } ?: return empty
        val multiple = when (signerMode) {
            "single" -> false; "multiple" -> true; else -> return empty
        }
        // The signer mode must agree with the count, e.g. "single" with two digests is rejected.
        if (multiple != current.size > 1) return empty
        val lineage = lineageSha256.normalized() ?: return empty
        if (multiple) {
            if (lineage.isNotEmpty() || lineageVerified || lineageComplete) return empty
            return StoreSignerSet(current.toSet(), emptySet(), true, true, false, false)
        }
        // In single mode, lineageComplete requires lineageVerified. A verified lineage must end
        // with the current signer, and an unverified one must be empty. Without verification, the
        // lineage reported is just the current signer.
        if (lineageComplete && !lineageVerified || lineageVerified && lineage.lastOrNull() != current.single()
            || !lineageVerified && lineage.isNotEmpty()) return empty
        return StoreSignerSet(
            current.toSet(), if (lineageVerified) lineage.toSet() else current.toSet(), false, true,
            lineageVerified, lineageComplete
        )
    }

    /**
     * Null if any entry is not a valid digest or two entries match after normalizing, e.g. "AB…"
     * and "ab…".
     */
    private fun List<String>.normalized(): List<String>? =
        map { digest(it) ?: return null }.takeIf { it.distinct().size == it.size }

    /**
     * Accepts exactly 64 hex characters after trimming and lowercasing, else null.
     */
    private fun digest(value: String): String? = value.trim().lowercase()
        .takeIf { it.matches(Regex("[0-9a-f]{64}")) }
}
