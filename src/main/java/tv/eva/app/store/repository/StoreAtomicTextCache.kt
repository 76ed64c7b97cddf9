/*
 * Stores one UTF-8 text file through `AtomicFile`, so a read sees either the old or the new
 * contents and never a half-written one. All instances for the same absolute path share one lock
 * from the companion map. That serializes their reads and writes within this process.
 */
package tv.eva.app.store.repository

import android.util.AtomicFile
import java.io.File
import java.io.IOException

internal class StoreAtomicTextCache(private val file: File) : StoreTextCache {
    private val lock = lockFor(file)
    private val atomicFile = AtomicFile(file)

    /**
     * Any `IOException`, including a file that does not exist yet, returns null.
     */
    override fun read(): String? = synchronized(lock) {
        try {
            atomicFile.readFully().toString(Charsets.UTF_8)
        } catch (_: IOException) {
            null
        }
    }

    @Throws(IOException::class)
    override fun write(text: String) {
        synchronized(lock) {
            val directory = file.parentFile ?: throw IOException("Не найдена папка кеша")
            // The cache folder is created on the first write if it is missing.
            if (!directory.isDirectory && !directory.mkdirs()) {
                throw IOException("Не удалось создать папку кеша")
            }

            val output = atomicFile.startWrite()
            try {
                output.write(text.toByteArray(Charsets.UTF_8))
                atomicFile.finishWrite(output)
            } catch (failure: Exception) {
                // `failWrite` drops the new data and keeps the previous file, and the error still
                // reaches the caller.
                atomicFile.failWrite(output)
                throw failure
            }
        }
    }

    private companion object {
        private val locks = mutableMapOf<String, Any>()

        // One shared lock per absolute path, so all caches on the same file serialize.
        fun lockFor(file: File): Any = synchronized(locks) {
            locks.getOrPut(file.absolutePath) { Any() }
        }
    }
}
