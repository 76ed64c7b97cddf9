/*
 * Converts a server app DTO into the StoreApp domain model. Blank category fields get fallback
 * values. The hash is lowercased independent of the device locale. Icon, banner, download and QR
 * image paths are resolved against the given base URL, while qrUrl is copied as received.
 */
package tv.eva.app.store.model

import java.util.Locale

import tv.eva.app.store.install.StoreSigningMetadata

// Resolves a server path against the base URL; absolute http(s) URLs are kept as they are.
private fun String?.toAbsoluteStoreUrl(baseUrl: String): String? {
    // A null input becomes an empty string here, so null and whitespace-only values take the same
    // path.
    val clean = this?.trim().orEmpty()
    // Missing paths stay null instead of turning into the bare base URL.
    if (clean.isBlank()) return null
    return if (clean.startsWith("http://") || clean.startsWith("https://")) {
        clean
    } else {
        "$baseUrl/${clean.trimStart('/')}"
    }
}

/**
 * baseUrl is expected without a trailing slash, since the joined path always adds one.
 */
fun StoreAppDto.toModel(baseUrl: String): StoreApp {
    return StoreApp(
        id = id,
        packageName = packageName,
        name = name,
        description = description,
        category = category.ifBlank { "other" },
        categoryTitle = categoryTitle.ifBlank { "Разное 🛒" },
        releaseType = releaseType,
        developerName = developerName,
        featuredRank = featuredRank,
        version = StoreVersion(
            name = version.name,
            code = version.code,
            minSdk = version.minSdk,
            targetSdk = version.targetSdk,
            architectures = version.architectures,
            sizeBytes = version.size,
            sha256 = version.sha256.lowercase(Locale.ROOT),
            signing = version.signing
        ),
        iconUrl = icon.toAbsoluteStoreUrl(baseUrl),
        bannerUrl = banner.toAbsoluteStoreUrl(baseUrl),
        downloadUrl = download.toAbsoluteStoreUrl(baseUrl),
        publishedAt = publishedAt,
        qrUrl = qrUrl,
        qrDescription = qrDescription,
        qrImageUrl = qrImageUrl.toAbsoluteStoreUrl(baseUrl),
        downloads = downloads,
        favoritesCount = favoritesCount,
        ratingAverage = ratingAverage,
        ratingCount = ratingCount,
        categories = categories,
        developerManaged = developerManaged,
        developerSourceUrl = developerSourceUrl
    )
}
