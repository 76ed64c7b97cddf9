/*
 * Compares a candidate APK's signers with the installed package's signers.
 */
package tv.eva.app.store.install

object StoreSignaturePolicy {
    fun compare(candidate: StoreSignerSet, installed: StoreSignerSet): StoreSignatureVerdict {
        // Unverified or inconsistent signer identities cannot be compared.
        if (!candidate.hasCurrentIdentity() || !installed.hasCurrentIdentity()) {
            return StoreSignatureVerdict.UNAVAILABLE
        }

        if (!candidate.multiple && !installed.multiple) {
            if (candidate.current == installed.current) return StoreSignatureVerdict.MATCH
            // When single-signer sets differ, a candidate whose history is unverified or lacks its
            // own current signer gives no verdict.
            if (!candidate.historyVerified || !candidate.current.all(candidate.history::contains)) {
                return StoreSignatureVerdict.UNAVAILABLE
            }
            val priorSigner = installed.current.single()
            return when {
                candidate.history.contains(priorSigner) -> StoreSignatureVerdict.MATCH
                // An installed signer absent from a complete history is a real mismatch; an
                // incomplete history leaves the answer open.
                candidate.historyComplete -> StoreSignatureVerdict.MISMATCH
                else -> StoreSignatureVerdict.UNAVAILABLE
            }
        }

        // With several signers on either side, only exact set equality matches and history is
        // ignored.
        return if (candidate.current == installed.current) {
            StoreSignatureVerdict.MATCH
        } else {
            StoreSignatureVerdict.MISMATCH
        }
    }

    private fun StoreSignerSet.hasCurrentIdentity(): Boolean {
        return currentVerified && current.isNotEmpty() && multiple == current.size > 1
    }
}
