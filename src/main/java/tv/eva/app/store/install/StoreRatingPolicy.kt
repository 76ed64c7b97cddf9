/*
 * Decides whether an installed package may be rated, based on its signer set. The two protected
 * package names must have exactly one current signer, and their fixed digest must appear in the
 * current or history set. Any other package passes with any non-empty current set. Every rejection
 * carries the same user message and no installation.
 */
package tv.eva.app.store.install

object StoreRatingPolicy {
    const val EVA_TV_PACKAGE = "tv.eva.app"
    const val EVA_TV_SIGNER = "6499f4c87ad289868219b35079c3e5c26dd359ca0e35bba5fc1455359805b23e"
    const val EVA_TV_PRO_PACKAGE = "tv.eva.pro"
    const val EVA_TV_PRO_SIGNER = "c6f8315913fef3ea99bfbd5e7ab690ede493b8408bc97a57152e248a3f56739b"
    const val USER_MESSAGE = "Оценка доступна после установки приложения из этой карточки."

    fun isProtectedPackage(packageName: String): Boolean {
        return packageName == EVA_TV_PACKAGE || packageName == EVA_TV_PRO_PACKAGE
    }

    fun evaluate(
        packageName: String,
        installed: StoreSignerSet?
    ): StoreRatingEligibility {
        // A null or empty signer set rejects every package.
        if (installed == null || installed.current.isEmpty()) {
            return StoreRatingEligibility(false, USER_MESSAGE)
        }
        // Protected packages must carry their known signer; any other package is
        // accepted with its lowest current signer.
        val expected = when (packageName) {
            EVA_TV_PACKAGE -> EVA_TV_SIGNER
            EVA_TV_PRO_PACKAGE -> EVA_TV_PRO_SIGNER
            else -> {
                // Other packages take the lexicographically smallest current signer, e.g. current
                // {"b1","a9"} gives "a9".
                val signer = installed.current.minOrNull()
                    ?: return StoreRatingEligibility(false, USER_MESSAGE)
                return StoreRatingEligibility(
                    allowed = true,
                    installation = StoreRatingInstallation(
                        packageName = packageName,
                        signerSha256 = signer,
                        currentSigners = installed.current
                    )
                )
            }
        }
        // Example: current {X}, history {expected, X}, multiple false passes and records the
        // expected digest even though X is the current signer.
        if (
            installed.multiple ||
            installed.current.size != 1 ||
            (expected !in installed.current && expected !in installed.history)
        ) {
            return StoreRatingEligibility(false, USER_MESSAGE)
        }
        return StoreRatingEligibility(
            allowed = true,
            installation = StoreRatingInstallation(
                packageName = packageName,
                signerSha256 = expected,
                currentSigners = installed.current
            )
        )
    }
}
