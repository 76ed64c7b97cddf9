/*
 * Maps the server's release type string to ORIGINAL or MOD.
 */
package tv.eva.app.store.model

import java.util.Locale

enum class StoreReleaseType {
    ORIGINAL,
    MOD;

    companion object {
        /**
         * Matching ignores case and surrounding spaces, and any unlisted value maps to ORIGINAL.
         */
        fun fromServer(value: String?): StoreReleaseType =
            when (value.orEmpty().trim().lowercase(Locale.ROOT)) {
                "mod", "modified", "" -> MOD
                else -> ORIGINAL
            }
    }
}
