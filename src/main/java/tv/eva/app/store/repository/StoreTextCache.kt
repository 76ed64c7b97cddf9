/*
 * Holds one cached text; StoreResponseCache treats a null read as no copy.
 */
package tv.eva.app.store.repository

import java.io.IOException

interface StoreTextCache {
    fun read(): String?

    @Throws(IOException::class)
    fun write(text: String)
}
