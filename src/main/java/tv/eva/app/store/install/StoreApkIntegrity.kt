/*
 * Verifies a file against an expected SHA-256. requireSha256 normalises the expected hex and
 * rejects anything that is not 64 hex digits. It then compares that value with sha256, which
 * streams the file in 64 KiB chunks and returns lowercase hex.
 */
package tv.eva.app.store.install

import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

internal object StoreApkIntegrity {
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun requireSha256(file: File, expectedSha256: String) {
        // Trimming and lowercasing lets padded or uppercase card values match the lowercase output
        // of sha256.
        val expected = expectedSha256.trim().lowercase()
        if (!Regex("[0-9a-f]{64}").matches(expected)) {
            throw IOException("В карточке отсутствует корректный SHA-256 APK. Обновите каталог.")
        }
        if (sha256(file) != expected) {
            throw IOException("SHA-256 APK не совпадает с карточкой. Обновите каталог и повторите загрузку.")
        }
    }

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().buffered().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read == -1) break
                digest.update(buffer, 0, read)
            }
        }
        // Masking with 0xff makes a byte of -1 print as ff instead of a sign-extended value.
        return digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }
}
