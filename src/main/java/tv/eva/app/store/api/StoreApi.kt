/*
 * Wraps the Eva Store HTTP JSON API in blocking calls on OkHttp's `execute`. GET endpoints go
 * through `getText` and write endpoints through `jsonRequest`, and both throw the
 * `StoreApiException` built by `apiError` when the status is not successful. Catalog and
 * categories come back as raw strings, so a caller can fetch now and call `parseCatalog` or
 * `parseCategories` later. The private parsers turn JSON into DTOs and silently drop malformed
 * entries: `parseApp` returns null for an incomplete release, and `parseSigning` falls back to
 * empty defaults. Each request builds paths by appending to `baseUrl`.
 */
package tv.eva.app.store.api

import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import tv.eva.app.EvaNetwork
import tv.eva.app.store.install.StoreRatingInstallation
import tv.eva.app.store.install.StoreSigningMetadata
import tv.eva.app.store.model.StoreAppDto
import tv.eva.app.store.model.StoreCategory
import tv.eva.app.store.model.StoreCategoryDto
import tv.eva.app.store.model.StoreReleaseType
import tv.eva.app.store.model.StoreStatsDto
import tv.eva.app.store.model.StoreTopAppDto
import tv.eva.app.store.model.StoreUpdateDto
import tv.eva.app.store.model.StoreVersionDto

/**
 * The default `baseUrl` is read from `serverUrl()` once, at construction, with trailing slashes
 * already removed, so every path below starts with its own slash.
 */
class StoreApi(
    private val baseUrl: String = serverUrl(),
    private val client: OkHttpClient = EvaNetwork.apiClient,
) {
    /** Returns the raw catalog response. */
    fun getCatalogRaw(category: String? = null, query: String? = null): String {
        // `toHttpUrl` throws `IllegalArgumentException` when `baseUrl` is not a valid http or
        // https URL, and `addQueryParameter` percent-encodes the values added below.
        val url = "$baseUrl/api/store/v1/apps".toHttpUrl().newBuilder()
        // A blank category or the literal "all" means no filter, so " all " is trimmed to "all"
        // and no category parameter is sent.
        category?.trim()?.takeIf { it.isNotBlank() && it != "all" }
            ?.let { url.addQueryParameter("category", it) }
        query?.trim()?.takeIf { it.isNotBlank() }
            ?.let { url.addQueryParameter("q", it) }
        // The result is never blank, because `getText` rejects an empty body with an
        // `IOException`.
        return getText(url.build().toString())
    }

    /** Parses a previously fetched catalog response body. */
    @Throws(JSONException::class)
    fun parseCatalog(raw: String): List<StoreAppDto> {
        val json = JSONObject(raw)
        // A missing "apps" array gives an empty list, and apps that fail `parseApp` are dropped,
        // so the result can be shorter than the server's list.
        return json.optJSONArray("apps").orEmpty().mapNotNullObjects { it.parseApp() }
    }

    /** Retrieves one complete remote app card. */
    fun getApp(id: Long): StoreAppDto {
        val json = JSONObject(getText("$baseUrl/api/store/v1/apps/$id"))
        // Unlike the catalog, which skips bad apps, a single card that fails validation in
        // `parseApp` becomes an `IOException` here.
        return json.parseApp() ?: throw IOException("Сервер вернул неполную карточку приложения")
    }

    /** Returns the raw category list. */
    fun getCategoriesRaw(): String = getText("$baseUrl/api/store/v1/categories")

    /** Returns the raw advertising policy. */
    fun getAdvertisingPolicyRaw(): String = getText("$baseUrl/api/store/v1/ad-policy")

    /** Parses category metadata, dropping entries without an id or title. */
    @Throws(JSONException::class)
    fun parseCategories(raw: String): List<StoreCategoryDto> {
        val json = JSONObject(raw)
        // `optString` turns non-string values into text, so a numeric id of 5 becomes "5" here,
        // while the category parsing in `parseApp` accepts only real strings.
        return json.optJSONArray("categories").orEmpty().mapNotNullObjects { item ->
            val id = item.optString("id").trim()
            val title = item.optString("title").trim()
            if (id.isBlank() || title.isBlank()) null else StoreCategoryDto(id = id, title = title)
        }
    }

    /** Returns aggregate store statistics. */
    fun getStats(): StoreStatsDto {
        val json = JSONObject(getText("$baseUrl/api/store/v1/stats"))
        // Top entries are not validated: a missing id becomes 0 and blank names are kept, and only
        // negative download counts are clamped to 0.
        val top = json.optJSONArray("top").orEmpty().mapNotNullObjects { item ->
            StoreTopAppDto(
                id = item.optLong("id", 0),
                name = item.optString("name").trim(),
                packageName = item.optString("package_name").trim(),
                downloads = item.optLong("downloads", 0).coerceAtLeast(0),
            )
        }
        // Negative totals from the server are clamped to 0.
        return StoreStatsDto(
            apps = json.optInt("apps", 0).coerceAtLeast(0),
            downloads = json.optLong("downloads", 0).coerceAtLeast(0),
            top = top,
        )
    }

    /** Checks a package/version against the Store catalog. */
    @Throws(JSONException::class)
    fun checkUpdate(packageName: String, versionCode: Long): StoreUpdateDto {
        // Both values are sent as query parameters, with the version code as its decimal text.
        val url = "$baseUrl/api/store/v1/update".toHttpUrl().newBuilder()
            .addQueryParameter("package_name", packageName)
            .addQueryParameter("version_code", versionCode.toString())
            .build()
        val json = JSONObject(getText(url.toString()))
        // Missing flags read as false, and `latest` is null when the object is absent or fails
        // `parseApp`, so `found` or `update` can be true while `latest` is null.
        return StoreUpdateDto(
            found = json.optBoolean("found", false),
            update = json.optBoolean("update", false),
            latest = json.optJSONObject("latest")?.parseApp(),
        )
    }

    /** Returns engagement data for an app and this installation. */
    @Throws(JSONException::class)
    fun getEngagement(id: Long, installationId: String): JSONObject =
        JSONObject(getText("$baseUrl/api/store/v1/apps/$id/engagement?installation_id=$installationId"))

    /** Submits or replaces this installation's rating. */
    internal fun rate(
        id: Long,
        installationId: String,
        rating: Int,
        installed: StoreRatingInstallation,
    ): JSONObject = jsonRequest(
        "/api/store/v1/apps/$id/engagement",
        "PUT",
        JSONObject()
            .put("installation_id", installationId)
            .put("rating", rating)
            .put(
                "installed_app",
                JSONObject()
                    .put("package_name", installed.packageName)
                    .put("signer_sha256", installed.signerSha256)
                    .put(
                        "current_signers_sha256",
                        JSONArray(installed.currentSigners.sorted()),
                    )
                    .put("version_code", installed.versionCode)
                    .put("apk_sha256", installed.apkSha256),
            ),
    )

    /**
     * Sends the whole id set in one PUT, and the reply is parsed only so that a non-JSON body
     * raises `JSONException`; an empty body also throws, because `JSONObject("")` is invalid.
     */
    @Throws(IOException::class, JSONException::class)
    fun syncFavorites(installationId: String, ids: Collection<Long>) {
        jsonRequest(
            "/api/store/v1/favorites",
            "PUT",
            JSONObject()
                .put("installation_id", installationId)
                .put("app_ids", JSONArray(ids)),
        )
    }

    /**
     * The body carries the caller's `requestId` next to the message, and `store_version_code` is
     * always sent as 10 whatever build is running.
     */
    @Throws(IOException::class, JSONException::class)
    fun submitIdea(installationId: String, requestId: String, message: String): JSONObject =
        jsonRequest(
            "/api/store/v1/ideas",
            "POST",
            JSONObject()
                .put("installation_id", installationId)
                .put("request_id", requestId)
                .put("message", message)
                .put("store_version_code", 10),
        )

    /** Returns the banner for a server placement. */
    fun getBanner(placement: String): JSONObject =
        JSONObject(getText("$baseUrl/api/store/v1/banners/$placement"))

    /** Records a banner impression and returns the server's answer. */
    fun claimBanner(
        placement: String,
        campaign: String,
        installationId: String,
        appId: Long?,
    ): JSONObject = jsonRequest(
        "/api/store/v1/banners/$placement/impression",
        "POST",
        JSONObject().put("installation_id", installationId).put("campaign_id", campaign)
            .apply { appId?.let { put("app_id", it) } },
    )

    /**
     * Builds a one-off client with a 15-second call timeout; `newBuilder` shares the base client's
     * connection pool and dispatcher. An empty reply is not reported as `IOException` here, as it
     * is in `getText`; `JSONObject` fails on it with `JSONException` instead.
     */
    @Throws(IOException::class, JSONException::class)
    private fun jsonRequest(path: String, method: String, data: JSONObject): JSONObject {
        val request = Request.Builder()
            .url("$baseUrl$path")
            .header("Accept", "application/json")
            .header("User-Agent", "EvaStore/1.1 AndroidTV")
            .method(method, data.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()
        // `use` closes the response on both paths, and the error check runs before the body is
        // read, so `apiError` can still peek at it.
        val raw = client.newBuilder()
            .callTimeout(15, TimeUnit.SECONDS)
            .build()
            .newCall(request)
            .execute()
            .use { response ->
                if (!response.isSuccessful) throw apiError(response)
                // A missing body becomes an empty string and then fails JSON parsing.
                response.body?.string().orEmpty()
            }
        return JSONObject(raw)
    }

    /**
     * Same request shape as `jsonRequest`, but a plain GET with a longer 20-second call timeout
     * and a different User-Agent string.
     */
    private fun getText(url: String): String {
        val request = Request.Builder()
            .url(url)
            .header("Accept", "application/json")
            .header("User-Agent", "EvaStore/1 AndroidTV")
            .get()
            .build()
        val raw = client.newBuilder()
            .callTimeout(20, TimeUnit.SECONDS)
            .build()
            .newCall(request)
            .execute()
            .use { response ->
                if (!response.isSuccessful) throw apiError(response)
                response.body?.string().orEmpty()
            }
        // Blank output is refused here, so callers that feed the result to `JSONObject` never see
        // an empty string.
        if (raw.isBlank()) throw IOException("Eva Store вернул пустой ответ")
        return raw
    }

    /**
     * Returns the exception rather than throwing it. `peekBody` reads at most 4096 bytes without
     * consuming the body, and a non-JSON body leaves every field at its empty or zero default.
     */
    private fun apiError(response: Response): StoreApiException {
        val body = runCatching { JSONObject(response.peekBody(4096).string()) }.getOrNull()
        // Handles both a nested form {"detail":{"error_code":...}} and a flat one; when "detail"
        // is not an object, the top-level object is searched instead.
        val detail = body?.optJSONObject("detail") ?: body
        // For {"detail":"rate_limited"} there is no `error_code`, so the string "detail" is used
        // and `code` becomes "rate_limited".
        val code = detail?.optString("error_code")?.takeIf(String::isNotBlank)
            ?: body?.optString("detail").orEmpty()
        // Only well-formed machine codes are passed on.
        val safeCode = code.takeIf { it.matches(Regex("[a-z][a-z0-9_]{0,79}")) }.orEmpty()
        // Both timestamps are taken from the server's clock; missing values read as 0 and disable
        // the delay below.
        val serverNow = detail?.optLong("server_time_ms", 0L) ?: 0L
        val next = detail?.optLong("next_allowed_at_ms", 0L) ?: 0L
        // Convert the server delay onto this device's clock, capped at one day; malformed order yields no delay.
        val nextAllowed = if (
            serverNow > 0L &&
            next >= serverNow
        ) {
            // Example: `server_time_ms` 1000 and `next_allowed_at_ms` 61000 give a 60000 ms wait
            // added to the local time, and any gap above 86,400,000 ms is cut to one day.
            System.currentTimeMillis() + (next - serverNow).coerceAtMost(24 * 60 * 60 * 1000L)
        } else {
            0L
        }
        // Only the integer-seconds form of Retry-After is read; an HTTP-date value fails
        // `toLongOrNull` and gives 0, and a negative number is raised to 0.
        val retryAfter = response.header("Retry-After")
            ?.toLongOrNull()
            ?.coerceAtLeast(0L)
            ?: 0L
        return StoreApiException(
            response.code,
            safeCode,
            nextAllowedAtMs = nextAllowed,
            retryAfterSeconds = retryAfter,
        )
    }

    /**
     * Keeps the array order, and skips entries that are not objects as well as those the mapper
     * turns into null.
     */
    private fun <T : Any> JSONArray.mapNotNullObjects(mapper: (JSONObject) -> T?): List<T> = buildList {
        for (index in 0 until length()) optJSONObject(index)?.let { item -> mapper(item)?.let { add(it) } }
    }

    /**
     * Absent lists and lists of 0 or more than 32 entries come back empty, which the signing
     * metadata cannot tell apart from no data.
     */
    private fun parseSigningStrings(json: JSONObject, key: String): List<String> {
        val array = json.optJSONArray(key) ?: return emptyList()
        if (array.length() !in 1..32) return emptyList()
        return List(array.length()) { index ->
            // Any non-string entry invalidates the whole list.
            array.opt(index) as? String ?: return emptyList()
        }
    }

    /** Only an explicit JSON true counts; a missing value is treated as unverified. */
    private fun parseSigningVerified(json: JSONObject, key: String): Boolean = json.opt(key) == true

    /**
     * An app without a "signing" object gets null metadata rather than an empty record.
     */
    private fun parseSigning(json: JSONObject?): StoreSigningMetadata? {
        json ?: return null
        // Values of the wrong type fall back to empty defaults.
        val schemaVersion = (json.opt("schema_version") as? Number)?.toInt() ?: 0
        return StoreSigningMetadata(
            schemaVersion = schemaVersion,
            status = json.opt("status") as? String ?: "",
            source = json.opt("source") as? String ?: "",
            apkSha256 = json.opt("apk_sha256") as? String ?: "",
            currentSignersSha256 = parseSigningStrings(json, "current_signers_sha256"),
            currentSignersComplete = parseSigningVerified(json, "current_signers_complete"),
            signerMode = json.opt("signer_mode") as? String ?: "",
            lineageSha256 = parseSigningStrings(json, "lineage_sha256"),
            lineageVerified = parseSigningVerified(json, "lineage_verified"),
            lineageComplete = parseSigningVerified(json, "lineage_complete"),
            minSdk = (json.opt("min_sdk") as? Number)?.toInt(),
            maxSdk = (json.opt("max_sdk") as? Number)?.toInt(),
        )
    }

    private fun JSONObject.parseApp(): StoreAppDto? {
        val id = optLong("id", 0)
        val packageName = optString("package_name").trim()
        val name = optString("name").trim()
        // Without a version object there is no release to validate, so the whole card is rejected.
        val version = optJSONObject("version") ?: return null
        // Reject any missing, malformed, or zero-size release.
        val versionCode = version.optLong("code", 0)
        val versionName = version.optString("name").trim()
        // The hash is lowercased before the 64-hex-digit check, so an uppercase hash from the
        // server is accepted and stored in lowercase.
        val sha256 = version.optString("sha256").trim().lowercase()
        val fileSize = version.optLong("size", 0)
        if (
            id <= 0 ||
            packageName.isBlank() ||
            name.isBlank() ||
            versionCode <= 0 ||
            versionName.isBlank() ||
            fileSize <= 0 ||
            !sha256.matches(Regex("[0-9a-f]{64}"))
        ) {
            return null
        }
        // `optString` turns non-string entries into text, and blank entries are dropped.
        val architectureArray = version.optJSONArray("architectures").orEmpty()
        val architectures = buildList<String> {
            for (index in 0 until architectureArray.length()) {
                architectureArray.optString(index).trim().takeIf { it.isNotBlank() }?.let { add(it) }
            }
        }
        // The flat `category` and `category_title` fields are used only when the "categories"
        // array yields no usable entry.
        val legacyCategory = (opt("category") as? String)?.trim().orEmpty()
        val legacyTitle = (opt("category_title") as? String)?.trim().orEmpty()
        // Duplicate ids keep their first occurrence and at most three categories remain; if none
        // survive, one fallback entry is built, defaulting to id "other". The list therefore
        // always has at least one element, which `categories.first()` below relies on.
        val categories = optJSONArray("categories")
            ?.mapNotNullObjects { item ->
                val id = (item.opt("id") as? String)?.trim().orEmpty()
                val title = (item.opt("title") as? String)?.trim().orEmpty()
                if (id.isEmpty() || title.isEmpty()) null else StoreCategory(id, title)
            }
            .orEmpty()
            .distinctBy { it.id }
            .take(3)
            .ifEmpty { listOf(StoreCategory(legacyCategory.ifEmpty { "other" }, legacyTitle.ifEmpty { "Разное" })) }
        // Only a JSON boolean true counts, so the string "true" leaves the app unmanaged.
        val developerManaged = opt("developer_managed") == true
        // The source URL is kept only for developer-managed apps, and only if it is HTTPS with no
        // username, password, query or fragment; otherwise it is null.
        val managedSourceUrl = if (developerManaged) {
            (opt("developer_source_url") as? String)?.trim()?.toHttpUrlOrNull()
                ?.takeIf {
                    it.isHttps &&
                        it.username.isEmpty() &&
                        it.password.isEmpty() &&
                        it.query == null &&
                        it.fragment == null
                }
                ?.toString()
        } else {
            null
        }
        // org.json `optString` returns the text "null" for a JSON null, which is why "null" is
        // filtered out below. The QR text fields stay non-null and may be blank, the rating is
        // clamped to 0..5, and SDK levels below 1 become null.
        return StoreAppDto(
            id = id,
            packageName = packageName,
            name = name,
            description = optString("description").trim(),
            category = categories.first().id,
            categoryTitle = categories.first().title,
            releaseType = StoreReleaseType.fromServer(optString("app_type").trim()),
            developerName = optString("developer_name").trim(),
            featuredRank = optInt("featured_rank", 0).coerceAtLeast(0),
            version = StoreVersionDto(
                name = versionName,
                code = versionCode,
                minSdk = version.optInt("min_sdk", -1).takeIf { it >= 1 },
                targetSdk = version.optInt("target_sdk", -1).takeIf { it >= 1 },
                architectures = architectures,
                size = fileSize,
                sha256 = sha256,
                signing = parseSigning(version.optJSONObject("signing")),
            ),
            icon = optString("icon").trim().takeIf { it.isNotBlank() && it != "null" },
            banner = optString("banner").trim().takeIf { it.isNotBlank() && it != "null" },
            download = optString("download").trim().takeIf { it.isNotBlank() && it != "null" },
            publishedAt = optString("published_at").trim().takeIf { it.isNotBlank() && it != "null" },
            qrUrl = optString("qr_url", "").takeIf { it != "null" }.orEmpty(),
            qrDescription = optString("qr_description", "").takeIf { it != "null" }.orEmpty(),
            qrImageUrl = optString("qr_image", "").takeIf { it.isNotBlank() && it != "null" },
            downloads = optLong("downloads", 0).coerceAtLeast(0),
            favoritesCount = optLong("favorites_count", 0).coerceAtLeast(0),
            ratingAverage = optDouble("rating_average", 0.0).coerceIn(0.0, 5.0),
            ratingCount = optLong("rating_count", 0).coerceAtLeast(0),
            categories = categories,
            developerManaged = developerManaged,
            developerSourceUrl = managedSourceUrl,
        )
    }

    /**
     * Treats a missing array as empty, so the callers above need no null checks.
     */
    private fun JSONArray?.orEmpty(): JSONArray = this ?: JSONArray()

    companion object {
        // Used only when the `eva.store.server_url` system property is not set.
        const val BASE_URL = "https://catalog.example:8443"

        /** The one server setting: the eva.store.server_url system property, else BASE_URL. */
        fun serverUrl(): String = (System.getProperty("eva.store.server_url") ?: BASE_URL).trimEnd('/')
    }
}
