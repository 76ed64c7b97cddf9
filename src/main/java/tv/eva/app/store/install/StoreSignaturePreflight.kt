/*
 * Checks before installing whether a candidate APK's signers agree with the installed package,
 * turning any failure to obtain either side into UNAVAILABLE.
 */
package tv.eva.app.store.install

import android.content.pm.PackageManager
import android.os.Build

object StoreSignaturePreflight {
    fun check(
        packageManager: PackageManager,
        packageName: String,
        apkSha256: String,
        metadata: StoreSigningMetadata?,
        sdk: Int = Build.VERSION.SDK_INT
    ): StoreSignatureVerdict {
        // Only a candidate set with verified current signers is compared; a null metadata result
        // or an unverified set ends here.
        val candidate = metadata?.signersFor(apkSha256, sdk)
            ?.takeIf { it.currentVerified }
            ?: return StoreSignatureVerdict.UNAVAILABLE
        // Lookup failures, including a package that is not installed, yield UNAVAILABLE rather
        // than propagating.
        val installed = try {
            StoreSigningInfo.signers(StoreSigningInfo.installed(packageManager, packageName))
        } catch (e: PackageManager.NameNotFoundException) {
            return StoreSignatureVerdict.UNAVAILABLE
        } catch (e: Exception) {
            return StoreSignatureVerdict.UNAVAILABLE
        }
        return StoreSignaturePolicy.compare(candidate, installed)
    }
}
