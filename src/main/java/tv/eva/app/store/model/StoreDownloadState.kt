/*
 * Holds the state of one download attempt and derives its progress fraction from byte counts.
 */
package tv.eva.app.store.model

data class StoreDownloadState(
    val phase: StoreDownloadPhase = StoreDownloadPhase.IDLE,
    val appId: Long? = null,
    val downloadedBytes: Long = 0,
    val totalBytes: Long = 0,
    val message: String = "",
    val readyFilePath: String? = null,
    val attemptId: String? = null
) {
    /**
     * For example, 50 of 200 bytes gives 0.25. The value is clamped to 0–1 in case downloaded
     * bytes exceed the total.
     */
    val progress: Float
        get() = if (totalBytes > 0) {
            (downloadedBytes.toDouble() / totalBytes.toDouble())
                .toFloat()
                .coerceIn(0f, 1f)
        } else {
            // An unknown or zero total reports no progress and avoids dividing by zero.
            0f
        }
}
