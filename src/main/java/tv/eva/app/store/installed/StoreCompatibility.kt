/*
 * Decides whether an APK fits the device and returns a reason text, or an empty string when it
 * fits. The checks run in order (minimum API, ABI, then target API floor), and the first failure
 * is returned.
 */
package tv.eva.app.store.installed

object StoreCompatibility {
    fun reason(
        sdk: Int,
        deviceAbis: List<String>,
        minSdk: Int?,
        targetSdk: Int?,
        apkAbis: List<String>
    ): String {
        if (minSdk != null && sdk < minSdk) {
            return "Требуется Android API $minSdk или новее. На устройстве API $sdk."
        }
        // Matching ignores case, and an empty ABI list skips the check. Example: apk ["ARM64-v8a"]
        // with device ["arm64-v8a"] passes.
        val expected = apkAbis.map { it.trim().lowercase() }
        if (expected.isNotEmpty()) {
            val universal = expected.any { it in setOf("universal", "all", "noarch") }
            if (!universal && deviceAbis.none { it.lowercase() in expected }) {
                return "APK для ${apkAbis.joinToString()}. Устройство: ${deviceAbis.joinToString()}."
            }
        }
        // Minimum target API accepted by newer Android releases.
        val systemFloor = when {
            sdk >= 35 -> 24
            sdk >= 34 -> 23
            else -> 0
        }
        // A null targetSdk always passes. Example: sdk 34 with targetSdk 22 fails against floor
        // 23, while sdk 33 has floor 0 and never fails.
        if (targetSdk != null && targetSdk < systemFloor) {
            return "Эта версия приложения слишком старая для вашего Android. Требуется target API $systemFloor или новее."
        }
        return ""
    }
}
