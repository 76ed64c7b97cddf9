/*
 * Reads the signing certificates of an APK file or an installed package through PackageManager and
 * reduces them to a StoreSignerSet of SHA-256 hex digests. archive and installed first request the
 * richest flags for the SDK level, then pass the result through signers. If that set is not
 * verified, they fetch again with GET_SIGNATURES only. On P and later, signers uses signingInfo
 * and its certificate history. Older levels, or a missing signingInfo, use the plain signatures
 * array.
 */
package tv.eva.app.store.install

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import java.io.IOException
import java.security.MessageDigest

object StoreSigningInfo {
    /**
     * Throws IOException when the file cannot be parsed at all; a null from the fallback read
     * keeps the first result.
     */
    fun archive(pm: PackageManager, path: String): PackageInfo {
        val full = pm.getPackageArchiveInfo(path, flags(Build.VERSION.SDK_INT))
            ?: throw IOException("Android не смог прочитать APK. Файл поврежден или несовместим.")
        if (!signers(full).currentVerified) {
            pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES)?.let { return it }
        }
        return full
    }

    fun installed(pm: PackageManager, name: String): PackageInfo =
        pm.getPackageInfo(name, flags(Build.VERSION.SDK_INT)).let {
            if (signers(it).currentVerified) it else pm.getPackageInfo(name, PackageManager.GET_SIGNATURES)
        }

    fun signers(info: PackageInfo): StoreSignerSet = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        info.signingInfo?.let {
            platformSigners(
                digests(it.apkContentsSigners).toSet(), digests(it.signingCertificateHistory),
                it.hasMultipleSigners(), it.hasPastSigningCertificates()
            )
        } ?: legacySigners(digests(info.signatures).toSet(), Build.VERSION.SDK_INT)
    } else legacySigners(digests(info.signatures).toSet(), Build.VERSION.SDK_INT)

    internal fun platformSigners(
        current: Set<String>, history: List<String>, multiple: Boolean, hasPast: Boolean
    ): StoreSignerSet {
        // Several signers carry no lineage, and only a set of more than one is flagged as
        // complete.
        if (multiple) return StoreSignerSet(current, emptySet(), true, current.size > 1, false, false)
        // Without reported current signers, the newest lineage entry stands in for them
        val currentLeaf = current.ifEmpty { history.lastOrNull()?.let { setOf(it) } ?: emptySet() }
        // The single signer must be the last history entry, with no repeated entries. Example:
        // current {a}, history [x, a], hasPast true gives lineage {x, a}, verified; history [a, b]
        // fails.
        if (currentLeaf.size == 1 && (history.isEmpty() || history.last() == currentLeaf.single())
            && history.distinct().size == history.size && (hasPast || history.size <= 1)
        ) {
            // Past certificates are reported but at most one history entry is present, so the
            // lineage flags stay false.
            val lineageVerified = !(hasPast && history.size <= 1)
            val lineage = history.toSet().ifEmpty { currentLeaf }
            return StoreSignerSet(currentLeaf, lineage, false, true, lineageVerified, lineageVerified)
        }
        return StoreSignerSet(currentLeaf, emptySet(), false, false, false, false)
    }

    /**
     * The signatures array is only accepted as complete below P; from P on it is kept without any
     * flags set.
     */
    internal fun legacySigners(current: Set<String>, sdk: Int) =
        StoreSignerSet(current, emptySet(), false, sdk < Build.VERSION_CODES.P, sdk < Build.VERSION_CODES.P, sdk < Build.VERSION_CODES.P)

    /**
     * Keeps array order, so the last history digest is the newest entry; null gives an empty list.
     */
    private fun digests(signatures: Array<out Signature>?) = signatures.orEmpty().map { signature ->
        MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }

    /**
     * On P and later both flags are requested, so signatures is still filled when signingInfo is
     * not.
     */
    @Suppress("DEPRECATION")
    fun flags(sdk: Int) = if (sdk >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES or PackageManager.GET_SIGNATURES
        else PackageManager.GET_SIGNATURES
}
