/*
 * Chooses between a fresh response and a cached file. load tries the fetch first, saves the raw
 * text only after it parses, falls back to the cached copy, and fails only when neither gives a
 * value.
 */
package tv.eva.app.store.repository

import java.io.IOException
import java.util.concurrent.CancellationException

class StoreResponseCache<T>(
    private val cache: StoreTextCache,
    private val parse: (String) -> T,
) {
    fun cached(): StoreCachedResponse<T>? = try {
        cache.read()?.let { StoreCachedResponse(parse(it), fromCache = true) }
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        null
    }

    fun load(fetch: (() -> String)?): StoreCachedResponse<T> {
        var firstError: Exception? = null
        if (fetch != null) {
            try {
                val raw = fetch()
                // Parsing before the write keeps an unparsable response from replacing a good
                // cached file.
                val value = parse(raw)
                try {
                    cache.write(raw)
                } catch (error: CancellationException) {
                    throw error
                } catch (_: Exception) {
                    // A live response must remain usable even when only the cache write fails.
                }
                return StoreCachedResponse(value, fromCache = false)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                firstError = error
            }
        }

        try {
            cache.read()?.let { raw ->
                return StoreCachedResponse(parse(raw), fromCache = true)
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // A fetch error is kept over a later cache error, so the IOException reports the
            // network failure.
            if (firstError == null) firstError = error
        }

        throw IOException(
            firstError?.message ?: "Каталог Eva Store пока недоступен",
            firstError,
        )
    }
}
