/*
 * IOException for failed store HTTP calls, with status, error code and retry timing.
 */
package tv.eva.app.store.api

import java.io.IOException

class StoreApiException(
    val statusCode: Int,
    val errorCode: String,
    val nextAllowedAtMs: Long = 0L,
    val retryAfterSeconds: Long = 0L,
) : IOException("Eva Store: HTTP $statusCode")
