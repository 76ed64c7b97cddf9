/*
 * Decides whether the user may rate an installed package. It reads the installed signers and lets
 * StoreRatingPolicy give a base verdict. It denies on a signature mismatch with the card's signing
 * data. Otherwise it fills the installation record with the installed version code and, when
 * submitting under the exact-artifact gate, the installed APK's SHA-256. Any lookup or other
 * failure yields a denial with the policy's user message.
 */
package tv.eva.app.store.install

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import java.io.File
import java.io.IOException
import tv.eva.app.store.model.StoreApp

internal object StoreRatingAccess {
    fun check(
        context: Context,
        targetPackage: String,
        card: StoreApp? = null,
        submitting: Boolean = false,
        requireExactArtifact: Boolean = false
    ): StoreRatingEligibility {
        return try {
            val installed = StoreSigningInfo.installed(context.packageManager, targetPackage)
            val installedSigners = StoreSigningInfo.signers(installed)
            val eligibility = StoreRatingPolicy.evaluate(targetPackage, installedSigners)
            val installation = eligibility.installation
                ?: return eligibility
            val cardSigners = card?.version?.let { version ->
                version.signing?.signersFor(version.sha256, Build.VERSION.SDK_INT)
            }
            // With no card signing data the verdict is null, which is neither MATCH nor MISMATCH.
            val verdict = cardSigners?.let { StoreSignaturePolicy.compare(it, installedSigners) }
            if (verdict == StoreSignatureVerdict.MISMATCH) {
                return StoreRatingEligibility(
                    allowed = false,
                    message = StoreRatingPolicy.USER_MESSAGE
                )
            }
            // For example, an unprotected package whose card signers are unknown (verdict null)
            // needs the exact-artifact gate. A protected package needs it only when
            // requireExactArtifact is set.
            val exactGateRequired = requireExactArtifact ||
                (!StoreRatingPolicy.isProtectedPackage(targetPackage) && verdict != StoreSignatureVerdict.MATCH)
            // Hash of the installed APK, only when the exact artifact has to be proven
            val exactHash = if (submitting && exactGateRequired) {
                installed.applicationInfo?.sourceDir
                    ?.let {
                        try {
                            StoreApkIntegrity.sha256(File(it))
                        } catch (_: IOException) {
                            null
                        }
                    }
            } else {
                null
            }
            val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                installed.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                installed.versionCode.toLong()
            }
            eligibility.copy(installation = installation.copy(versionCode = versionCode, apkSha256 = exactHash))
        } catch (_: PackageManager.NameNotFoundException) {
            StoreRatingEligibility(
                allowed = false,
                message = StoreRatingPolicy.USER_MESSAGE
            )
        } catch (_: Exception) {
            StoreRatingEligibility(
                allowed = false,
                message = StoreRatingPolicy.USER_MESSAGE
            )
        }
    }
}
