// Stand-in for the store server (catalog, cards, categories, stats, update check, downloads, engagement, favourites,
// ideas, install telemetry, update-queue reports) and for the ad service (banners, ad policy). Answers from the data
// file stubs/data/store.json and the APK files in stubs/apks/; counts and averages come from what clients sent.
package tv.eva.stubs

import java.io.File
import java.security.MessageDigest
import java.security.cert.X509Certificate
import java.util.Locale
import java.util.jar.JarFile
import java.util.zip.ZipFile
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object StoreStandInServer {
    const val IDEA_COOLDOWN_MS = 24L * 60 * 60 * 1000

    /** The stubs/ folder; tests run in the project folder. */
    var dir = File(System.getProperty("eva.stubs.dir") ?: "stubs")

    /** The server's own clock (ideas cooldown); tests may move it. */
    @Volatile var clock: () -> Long = System::currentTimeMillis

    /** The served release of one app: the highest version in the data file, read from its APK file. */
    class Release(val app: JSONObject, val version: JSONObject, val file: File) {
        val id = app.getLong("id")
        val packageName: String = app.getString("package_name")
        val code = version.getLong("code")
        val sha256 = sha256Hex(file.readBytes())
        val signers = signersOf(file)
        val abis = ZipFile(file).use { zip ->
            zip.entries().asSequence().mapNotNull { Regex("lib/([^/]+)/.+").matchEntire(it.name)?.groupValues?.get(1) }
                .distinct().sorted().toList()
        }
    }

    private class Idea(val requestId: String, val at: Long)

    private val lock = Any()
    private lateinit var categories: JSONArray
    private var releases = listOf<Release>()
    private val downloads = mutableMapOf<Long, Long>()
    private val ratings = mutableMapOf<Long, MutableMap<String, Int>>()
    private val favorites = mutableMapOf<String, Set<Long>>()
    private var lastFavorites: JSONObject? = null
    private val ideas = mutableListOf<JSONObject>()
    private val lastIdea = mutableMapOf<String, Idea>()
    private val telemetry = mutableListOf<JSONObject>()
    private val batches = linkedMapOf<String, JSONObject>()

    var server: MockWebServer? = null
        private set

    /** Starts a fresh server on localhost (empty counters) and points the app's server setting at it. */
    fun start(): MockWebServer = synchronized(lock) {
        val data = JSONObject(File(dir, "data/store.json").readText())
        categories = data.getJSONArray("categories")
        releases = data.getJSONArray("apps").objects().map { app ->
            val version = app.getJSONArray("versions").objects().maxBy { it.getLong("code") }
            Release(app, version, File(dir, "apks/${app.getString("package_name")}-${version.getLong("code")}.apk"))
        }
        listOf(downloads, ratings, favorites, lastIdea, batches).forEach { it.clear() }
        ideas.clear(); telemetry.clear(); lastFavorites = null; clock = System::currentTimeMillis
        val started = MockWebServer().apply {
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse =
                    runCatching { synchronized(lock) { route(request) } }
                        .getOrElse { if (it is JSONException) json(400, error("invalid_json")) else json(500, error("internal_error")) }
            }
            start()
        }
        server = started
        System.setProperty("eva.store.server_url", started.url("/").toString().trimEnd('/'))
        started
    }

    fun stop() {
        server?.shutdown()
        server = null
    }

    // What clients sent, for tests to read back.
    fun releases(): List<Release> = synchronized(lock) { releases.toList() }
    fun release(id: Long): Release = releases().first { it.id == id }
    fun apk(packageName: String, code: Long) = File(dir, "apks/$packageName-$code.apk")
    fun downloads(id: Long): Long = synchronized(lock) { downloads[id] ?: 0 }
    fun ratings(id: Long): Map<String, Int> = synchronized(lock) { ratings[id].orEmpty().toMap() }
    fun favorites(installationId: String): Set<Long>? = synchronized(lock) { favorites[installationId] }
    fun lastFavorites(): JSONObject? = synchronized(lock) { lastFavorites }
    fun ideas(): List<JSONObject> = synchronized(lock) { ideas.toList() }
    fun telemetryEvents(): List<JSONObject> = synchronized(lock) { telemetry.toList() }
    fun updateBatches(): Map<String, JSONObject> = synchronized(lock) { LinkedHashMap(batches) }

    private fun route(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        val path = url.encodedPath.replace(Regex("/+"), "/")
        val method = request.method!!
        val body = request.body.readUtf8()
        fun app(id: String) = releases.firstOrNull { it.id == id.toLongOrNull() }
        Regex("/api/store/v1/apps/(\\d+)(/download|/engagement)?").matchEntire(path)?.let { match ->
            val release = app(match.groupValues[1]) ?: return json(404, error("app_not_found"))
            return when ("$method ${match.groupValues[2]}") {
                "GET " -> json(200, card(release))
                "GET /download", "HEAD /download" -> {
                    if (method == "GET") downloads[release.id] = (downloads[release.id] ?: 0) + 1
                    MockResponse().setResponseCode(302).setHeader("Location", "/apks/${release.file.name}")
                }
                "GET /engagement" -> json(200, engagement(release, url.queryParameter("installation_id").orEmpty()))
                "PUT /engagement" -> rate(release, JSONObject(body))
                else -> json(405, error("method_not_allowed"))
            }
        }
        Regex("/apks/([A-Za-z0-9._-]+\\.apk)").matchEntire(path)?.let { match ->
            val file = File(dir, "apks/${match.groupValues[1]}")
            return if (file.isFile && method in setOf("GET", "HEAD")) apkFile(file, method, request.getHeader("Range"))
            else json(404, error("file_not_found"))
        }
        Regex("/media/(\\d+)/(icon|banner|qr)\\.png").matchEntire(path)?.let { match ->
            val release = app(match.groupValues[1]) ?: return json(404, error("app_not_found"))
            val bytes = if (match.groupValues[2] == "qr") File(dir, "media/qr-${release.id}.png").takeIf { it.isFile }?.readBytes()
            else ZipFile(release.file).use { zip ->
                zip.getEntry("res/drawable/${match.groupValues[2]}.png")?.let { zip.getInputStream(it).use { s -> s.readBytes() } }
            }
            return bytes?.let { MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(it)) }
                ?: json(404, error("file_not_found"))
        }
        Regex("/api/store/v1/banners/([^/]+)(/impression)?").matchEntire(path)?.let { match ->
            val placement = match.groupValues[1]
            return if (match.groupValues[2].isEmpty()) json(200, JSONObject().put("placement", placement).put("banner", JSONObject.NULL))
            else json(200, JSONObject().put("placement", placement).put("accepted", true))
        }
        return when ("$method $path") {
            "GET /api/store/v1/apps" ->
                json(200, JSONObject().put("apps", JSONArray(catalog(url.queryParameter("category"), url.queryParameter("q")))))
            "GET /api/store/v1/categories" -> json(200, JSONObject().put("categories", categories))
            "GET /api/store/v1/stats" -> json(200, stats())
            "GET /api/store/v1/update" -> {
                val release = releases.firstOrNull { it.packageName == url.queryParameter("package_name") }
                val installed = url.queryParameter("version_code")?.toLongOrNull() ?: 0
                json(200, JSONObject().put("found", release != null).put("update", release != null && release.code > installed)
                    .put("latest", release?.let { card(it) } ?: JSONObject.NULL))
            }
            "PUT /api/store/v1/favorites" -> {
                val sent = JSONObject(body)
                val installation = sent.optString("installation_id")
                val ids = sent.optJSONArray("app_ids") ?: return json(400, error("invalid_favorites"))
                if (installation.isBlank()) return json(400, error("invalid_favorites"))
                val known = (0 until ids.length()).map { ids.optLong(it) }.filter { id -> releases.any { it.id == id } }.toSet()
                favorites[installation] = known
                lastFavorites = sent
                json(200, JSONObject().put("installation_id", installation).put("app_ids", JSONArray(known.sorted())))
            }
            "POST /api/store/v1/ideas" -> idea(JSONObject(body))
            "POST /api/store/v2/telemetry" -> {
                val event = JSONObject(body)
                val eventId = event.optString("event_id")
                if (eventId.isBlank()) return json(400, error("invalid_event"))
                val duplicate = telemetry.any { it.optString("event_id") == eventId }
                if (!duplicate) telemetry += event
                json(200, JSONObject().put("acknowledged_event_id", eventId).put("status", if (duplicate) "duplicate" else "accepted"))
            }
            "POST /api/store/v2/update-batches" -> {
                val report = JSONObject(body)
                val batchId = report.optString("batch_id")
                val revision = report.optLong("revision", 0)
                if (batchId.isBlank() || revision < 1) return json(400, error("invalid_batch"))
                if (revision > (batches[batchId]?.optLong("revision") ?: 0)) batches[batchId] = report
                json(200, JSONObject().put("batch_id", batchId).put("revision", revision).put("status", "accepted"))
            }
            "GET /api/store/v1/ad-policy" -> json(200, JSONObject().put("ads_enabled", false).put("placements", JSONArray()))
            else -> json(404, error("not_found"))
        }
    }

    private fun catalog(category: String?, query: String?): List<JSONObject> {
        val q = query?.trim()?.lowercase(Locale.ROOT).orEmpty()
        return releases.filter { release ->
            (category.isNullOrBlank() || category == "all" || release.app.getJSONArray("categories").strings().contains(category)) &&
                (q.isEmpty() || listOf("name", "package_name", "description", "developer_name")
                    .any { release.app.optString(it).lowercase(Locale.ROOT).contains(q) })
        }.map { card(it) }
    }

    private fun card(release: Release): JSONObject {
        val app = release.app
        val version = release.version
        val appCategories = app.getJSONArray("categories").strings().map { id ->
            categories.objects().first { it.getString("id") == id }
        }
        val signing = JSONObject().put("schema_version", 1).put("status", "verified").put("source", "apksig")
            .put("apk_sha256", release.sha256).put("current_signers_sha256", JSONArray(release.signers))
            .put("current_signers_complete", true).put("signer_mode", if (release.signers.size > 1) "multiple" else "single")
            .put("lineage_sha256", JSONArray()).put("lineage_verified", false).put("lineage_complete", false)
            .put("min_sdk", version.getInt("min_sdk")).put("max_sdk", Int.MAX_VALUE)
        val stats = engagement(release, "")
        return JSONObject().put("id", release.id).put("package_name", release.packageName).put("name", app.getString("name"))
            .put("description", app.optString("description")).put("category", appCategories.first().getString("id"))
            .put("category_title", appCategories.first().getString("title")).put("categories", JSONArray(appCategories))
            .put("app_type", app.getString("app_type")).put("developer_name", app.optString("developer_name"))
            .put("featured_rank", app.optInt("featured_rank")).put("published_at", app.optString("published_at"))
            .put("version", JSONObject().put("code", release.code).put("name", version.getString("name"))
                .put("sha256", release.sha256).put("size", release.file.length()).put("min_sdk", version.getInt("min_sdk"))
                .put("target_sdk", version.getInt("target_sdk")).put("architectures", JSONArray(release.abis)).put("signing", signing))
            .put("icon", "media/${release.id}/icon.png").put("banner", "media/${release.id}/banner.png")
            .put("download", "api/store/v1/apps/${release.id}/download")
            .put("qr_url", app.optString("qr_url")).put("qr_description", app.optString("qr_description"))
            .put("qr_image", if (File(dir, "media/qr-${release.id}.png").isFile) "media/${release.id}/qr.png" else JSONObject.NULL)
            .put("downloads", stats.getLong("downloads")).put("favorites_count", stats.getLong("favorites_count"))
            .put("rating_average", stats.getDouble("rating_average")).put("rating_count", stats.getLong("rating_count"))
            .put("developer_managed", app.optBoolean("developer_managed"))
            .put("developer_source_url", app.optString("developer_source_url").ifEmpty { null } ?: JSONObject.NULL)
    }

    private fun engagement(release: Release, installationId: String): JSONObject {
        val appRatings = ratings[release.id].orEmpty()
        val average = if (appRatings.isEmpty()) 0.0 else Math.round(appRatings.values.average() * 100) / 100.0
        return JSONObject().put("app_id", release.id).put("installation_id", installationId)
            .put("rating", appRatings[installationId] ?: 0).put("rating_average", average).put("rating_count", appRatings.size)
            .put("favorites_count", favorites.values.count { release.id in it }).put("downloads", downloads[release.id] ?: 0)
            .put("favorite", favorites[installationId]?.contains(release.id) == true)
    }

    /** Accepted only from an installation proven to be this card's: package, signer and, when sent, the APK hash. */
    private fun rate(release: Release, sent: JSONObject): MockResponse {
        val installation = sent.optString("installation_id")
        val rating = sent.optInt("rating", 0)
        if (installation.isBlank() || rating !in 1..5) return json(400, error("invalid_rating"))
        val proof = sent.optJSONObject("installed_app") ?: JSONObject()
        val apkSha256 = proof.optString("apk_sha256").lowercase(Locale.ROOT)
        if (proof.optString("package_name") != release.packageName ||
            proof.optString("signer_sha256").lowercase(Locale.ROOT) !in release.signers ||
            (apkSha256.isNotEmpty() && apkSha256 != release.sha256)
        ) return json(403, error("rating_requires_installation"))
        ratings.getOrPut(release.id) { mutableMapOf() }[installation] = rating
        return json(200, engagement(release, installation))
    }

    private fun idea(sent: JSONObject): MockResponse {
        val installation = sent.optString("installation_id")
        val requestId = sent.optString("request_id")
        val message = sent.optString("message").trim()
        if (installation.isBlank() || requestId.isBlank() || message.isEmpty() ||
            message.codePointCount(0, message.length) > 100
        ) return json(400, error("invalid_idea"))
        val now = clock()
        val last = lastIdea[installation]
        if (last != null && last.requestId != requestId && now < last.at + IDEA_COOLDOWN_MS) {
            return json(429, JSONObject().put("detail", JSONObject().put("error_code", "idea_cooldown")
                .put("server_time_ms", now).put("next_allowed_at_ms", last.at + IDEA_COOLDOWN_MS)))
                .setHeader("Retry-After", (last.at + IDEA_COOLDOWN_MS - now + 999) / 1000)
        }
        // A repeated request id is the same idea sent again: it is answered as before and not stored twice.
        val accepted = if (last?.requestId == requestId) last else Idea(requestId, now).also {
            lastIdea[installation] = it
            ideas += sent
        }
        return json(200, JSONObject().put("accepted", true).put("request_id", requestId)
            .put("server_time_ms", now).put("next_allowed_at_ms", accepted.at + IDEA_COOLDOWN_MS))
    }

    private fun stats(): JSONObject {
        val top = releases.sortedWith(compareBy({ -(downloads[it.id] ?: 0) }, { it.id })).take(10).map {
            JSONObject().put("id", it.id).put("name", it.app.getString("name")).put("package_name", it.packageName)
                .put("downloads", downloads[it.id] ?: 0)
        }
        return JSONObject().put("apps", releases.size).put("downloads", downloads.values.sum()).put("top", JSONArray(top))
    }

    /** The APK bytes; a Range "bytes=N-" or "bytes=N-M" gives 206 with Content-Range, HEAD the headers only. */
    private fun apkFile(file: File, method: String, range: String?): MockResponse {
        val bytes = file.readBytes()
        val total = bytes.size.toLong()
        val match = range?.let { Regex("bytes=(\\d+)-(\\d*)").matchEntire(it.trim()) }
        val start = match?.groupValues?.get(1)?.toLongOrNull() ?: 0
        val end = (match?.groupValues?.get(2)?.toLongOrNull() ?: (total - 1)).coerceAtMost(total - 1)
        if (match != null && (start >= total || end < start)) {
            return MockResponse().setResponseCode(416).setHeader("Content-Range", "bytes */$total")
        }
        val part = bytes.copyOfRange(start.toInt(), end.toInt() + 1)
        val response = MockResponse().setResponseCode(if (match != null) 206 else 200)
            .setBody(Buffer().apply { if (method == "GET") write(part) })
            .setHeader("Content-Length", part.size).setHeader("Accept-Ranges", "bytes")
            .setHeader("Content-Type", "application/vnd.android.package-archive")
        return if (match != null) response.setHeader("Content-Range", "bytes $start-$end/$total") else response
    }

    private fun json(code: Int, body: JSONObject) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString())

    private fun error(code: String) = JSONObject().put("detail", JSONObject().put("error_code", code))

    private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }
    private fun JSONArray.strings() = (0 until length()).map { getString(it) }

    private fun sha256Hex(bytes: ByteArray) =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it.toInt() and 0xff) }

    /**
     * SHA-256 of each signer certificate, from the APK's v1 (JAR) signature as the JDK verifies it while reading every
     * entry; every entry outside META-INF must carry the same signers. The APKs also carry v2/v3 with the same key.
     */
    private fun signersOf(apk: File): List<String> = JarFile(apk, true).use { jar ->
        val perEntry = jar.entries().asSequence().filter { !it.isDirectory && !it.name.startsWith("META-INF/") }.map { entry ->
            jar.getInputStream(entry).use { it.readBytes() }
            entry.codeSigners.orEmpty().map { sha256Hex((it.signerCertPath.certificates[0] as X509Certificate).encoded) }.toSet()
        }.toSet()
        check(perEntry.size == 1 && perEntry.single().isNotEmpty()) { "$apk: not signed alike in every entry" }
        perEntry.single().sorted()
    }
}
