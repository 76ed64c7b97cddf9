/*
 * Pairs a loaded value with whether it came from the cache.
 */
package tv.eva.app.store.repository

data class StoreCachedResponse<T>(
    val value: T,
    val fromCache: Boolean
)
