package tv.eva.app.store.api

import java.io.IOException
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.eva.app.StoreTestHost
import tv.eva.app.store.install.StoreRatingInstallation
import tv.eva.app.store.model.StoreCategory
import tv.eva.stubs.StoreStandInServer

@RunWith(RobolectricTestRunner::class)
class StoreApiTest {
    @get:Rule val host = StoreTestHost()
    private val bad = MockWebServer()
    /**
     * StoreApi gets the mock's base URL without its trailing slash.
     */
    private val badApi by lazy { StoreApi(bad.url("/").toString().trimEnd('/')) }

    @After fun stopBad() = bad.shutdown()

    private val api by lazy { StoreApi() }
    /**
     * Lazy so the catalog is fetched inside the test, after the host rule has started the server;
     * a plain initializer would run before that.
     */
    private val template by lazy { JSONObject(api.getCatalogRaw()).getJSONArray("apps").getJSONObject(0).toString() }

    /** The stand-in's card of Эфир ТВ, changed by [change]. */
    private fun card(change: JSONObject.() -> Unit = {}) = JSONObject(template).apply(change)

    /**
     * Wraps the cards in an apps array; items need not be objects.
     */
    private fun parse(vararg cards: Any) = api.parseCatalog(JSONObject().put("apps", JSONArray(cards.toList())).toString())

    @Test fun incompleteCardsDroppedFromTheCatalogAndRefusedAsOneCard() {
        val sha = StoreStandInServer.release(1).sha256
        // Each change breaks one required field: zero id, blank package or version name, empty
        // name, no version, zero code or size, or a 63-character sha256.
        val incomplete = listOf<JSONObject.() -> Unit>(
            { put("id", 0) }, { put("package_name", " ") }, { put("name", "") }, { remove("version") },
            { getJSONObject("version").put("code", 0) }, { getJSONObject("version").put("name", " ") },
            { getJSONObject("version").put("size", 0) }, { getJSONObject("version").put("sha256", sha.drop(1)) },
        ).map { card(it) }
        val upper = card { put("id", 99); getJSONObject("version").put("sha256", sha.uppercase()) }
        val parsed = parse(*incomplete.toTypedArray(), card(), upper, "not an object")
        // Only the unchanged card (id 1) and the upper-case hash card survive, the latter read
        // back as the original hash; the string item is skipped.
        assertEquals(listOf(1L, 99L), parsed.map { it.id })
        assertEquals(sha, parsed[1].version.sha256)
        // A body without apps gives an empty list, not an error.
        assertEquals(emptyList<Any>(), api.parseCatalog("{}"))

        bad.enqueue(MockResponse().setBody(incomplete.last().toString()))
        bad.enqueue(MockResponse().setBody(" "))
        // An incomplete card and a blank body, served in that order, each make getApp throw a
        // plain IOException rather than a StoreApiException.
        repeat(2) { assertFalse(assertThrows(IOException::class.java) { badApi.getApp(1) } is StoreApiException) }
    }

    @Test fun categoryFallbackSourceUrlAndSigningParsing() {
        fun categories(vararg items: Any) = card { put("categories", JSONArray(items.toList())) }
        fun category(id: Any, title: Any) = JSONObject().put("id", id).put("title", title)
        val many = categories(
            category(5, "Число"), category("blank", " "), category("iptv", "IPTV"), category("iptv", "IPTV 2"),
            category("movies", "Фильмы"), category("players", "Плееры"), category("other", "Разное"),
        )
        val legacy = categories(category("", "Пусто")).put("category", "movies").put("category_title", "Фильмы")
        val none = card { remove("categories"); put("category", 7); remove("category_title") }
        val (m, l, n) = parse(many, legacy, none)
        // The numeric id, the blank title and the second iptv entry are dropped; the main category
        // is the first one kept, with its first title.
        assertEquals(listOf("iptv", "movies", "players"), m.categories.map { it.id })
        assertEquals("iptv" to "IPTV", m.category to m.categoryTitle)
        // Without a usable categories entry the legacy category fields are used, and with neither,
        // other.
        assertEquals(listOf(StoreCategory("movies", "Фильмы")), l.categories)
        assertEquals(listOf(StoreCategory("other", "Разное")), n.categories)

        // A developer's source: HTTPS without user, query or fragment, and only for a JSON true.
        val sources = listOf(true to "https://example.org/r", true to "http://example.org/r", true to "https://example.org/r?a=1",
            true to "https://u:p@example.org/r", "true" to "https://example.org/r")
            .map { (managed, url) -> card { put("developer_managed", managed).put("developer_source_url", url) } }
        // Only a JSON boolean true with an HTTPS URL lacking query and user info keeps the URL.
        assertEquals(listOf("https://example.org/r", null, null, null, null), parse(*sources.toTypedArray()).map { it.developerSourceUrl })

        val release = StoreStandInServer.release(1)
        val signing = api.getApp(1).version.signing!!
        assertEquals(listOf(1, "verified", "apksig", release.sha256, "single"),
            listOf(signing.schemaVersion, signing.status, signing.source, signing.apkSha256, signing.signerMode))
        assertEquals(release.signers to true, signing.currentSignersSha256 to signing.currentSignersComplete)
        assertEquals(21 to Int.MAX_VALUE, signing.minSdk to signing.maxSdk)
        val odd = card {
            getJSONObject("version").getJSONObject("signing").put("schema_version", "1").put("status", 5)
                .put("current_signers_sha256", JSONArray(release.signers + 7)).put("current_signers_complete", "true")
                .put("lineage_sha256", JSONArray(List(33) { release.signers[0] })).put("lineage_verified", 1).put("min_sdk", "21")
        }
        val noSigning = card { getJSONObject("version").remove("signing") }
        val (o, ns) = parse(odd, noSigning)
        // Wrongly typed values are not coerced: numbers or booleans sent as strings, a numeric
        // status, a signer list holding one number and a 33-entry lineage all read as defaults or
        // empty.
        with(o.version.signing!!) {
            assertEquals(listOf(0, "", emptyList<String>(), false, emptyList<String>(), false, null),
                listOf(schemaVersion, status, currentSignersSha256, currentSignersComplete, lineageSha256, lineageVerified, minSdk))
        }
        assertNull(ns.version.signing)
    }

    @Test fun apiErrorReadsCodeCooldownAndRetryAfter() {
        /** The error [call] raises; its cooldown must end [delay] ms after the call on this device's clock. */
        fun error(delay: Long = 0, call: () -> Unit): StoreApiException {
            val before = System.currentTimeMillis()
            val e = assertThrows(StoreApiException::class.java, call)
            // With a zero delay nextAllowedAtMs must be exactly 0; otherwise it must lie between
            // the clock before and after the call, plus delay.
            val end = if (delay == 0L) 0L..0L else before + delay..System.currentTimeMillis() + delay
            assertTrue("${e.nextAllowedAtMs} in $end", e.nextAllowedAtMs in end)
            return e
        }
        fun answer(code: Int, body: String, retryAfter: String? = null, delay: Long = 0): StoreApiException {
            // Queues one reply, with the optional Retry-After header, for submitIdea to read.
            bad.enqueue(MockResponse().setResponseCode(code).setBody(body).apply { retryAfter?.let { setHeader("Retry-After", it) } })
            return error(delay) { badApi.submitIdea("i", "r", "m") }
        }

        // Three days of server cooldown are cut to one day; an HTTP-date Retry-After reads 0.
        val capped = answer(429, """{"detail":{"error_code":"idea_cooldown","server_time_ms":1000,"next_allowed_at_ms":259201000}}""",
            "Wed, 21 Oct 2026 07:28:00 GMT", delay = 86_400_000)
        // 259,201,000 − 1000 ms is three days, so the end is the device's now plus 86,400,000; the
        // date-form Retry-After gives 0 seconds.
        assertEquals(listOf(429, "idea_cooldown", 0L), listOf(capped.statusCode, capped.errorCode, capped.retryAfterSeconds))
        val plain = answer(400, """{"detail":"invalid_json"}""", "-5")
        // A string detail is taken as the code, and a negative Retry-After reads 0.
        assertEquals("invalid_json" to 0L, plain.errorCode to plain.retryAfterSeconds)
        val topLevel = answer(403, """{"error_code":"rating_requires_installation","server_time_ms":5000,"next_allowed_at_ms":4000}""", "30")
        // The code may sit at the top level; a next_allowed_at_ms before server_time_ms leaves
        // nextAllowedAtMs at 0.
        assertEquals("rating_requires_installation" to 30L, topLevel.errorCode to topLevel.retryAfterSeconds)
        assertEquals("", answer(403, """{"detail":{"error_code":"Bad Code"}}""").errorCode)
        val html = answer(502, "<html>oops</html>")
        // A code with a space and capitals is dropped, and a non-JSON body keeps only the status.
        assertEquals(listOf(502, "", 0L), listOf(html.statusCode, html.errorCode, html.retryAfterSeconds))

        // The stand-in's own cooldown, its clock far behind this device's: the rest of it counts from now here.
        StoreStandInServer.clock = { 1_000_000L }
        api.submitIdea("inst", "r1", "Первая идея")
        StoreStandInServer.clock = { 1_060_000L }
        val cooldown = error(86_340_000) { api.submitIdea("inst", "r2", "Вторая идея") }
        assertEquals(listOf(429, "idea_cooldown", 86_340L), listOf(cooldown.statusCode, cooldown.errorCode, cooldown.retryAfterSeconds))
    }

    @Test fun eachCallReturnsWhatTheStandInComputed() {
        val releases = StoreStandInServer.releases()
        val catalog = api.parseCatalog(api.getCatalogRaw())
        // The catalog lists every release in order, with the APK file's length as size.
        assertEquals(releases.map { listOf(it.id, it.code, it.sha256, it.file.length()) },
            catalog.map { listOf(it.id, it.version.code, it.version.sha256, it.version.size) })
        assertEquals(listOf(2L), api.parseCatalog(api.getCatalogRaw("players", " ")).map { it.id })
        assertEquals(listOf(6L), api.parseCatalog(api.getCatalogRaw("all", " радио ")).map { it.id })
        val volna = releases.first { it.id == 6L }
        assertEquals(volna.signers, api.getApp(6).version.signing!!.currentSignersSha256)
        assertEquals(listOf("iptv", "players", "movies", "launchers", "file_transfer", "other"),
            api.parseCategories(api.getCategoriesRaw()).map { it.id })

        val update = api.checkUpdate("tv.standin.kadr", 3)
        // An installed code of 3 finds code 4 as an update; at 4 there is none, and an unknown
        // package is not found.
        assertEquals(listOf(true, true, 4L), listOf(update.found, update.update, update.latest?.version?.code))
        assertFalse(api.checkUpdate("tv.standin.kadr", 4).update)
        assertFalse(api.checkUpdate("tv.standin.none", 1).found)

        val kadr = StoreStandInServer.release(2)
        api.syncFavorites("inst", listOf(2L, 99L))
        // The unknown id 99 is not kept.
        assertEquals(setOf(2L), StoreStandInServer.favorites("inst"))
        val proof = StoreRatingInstallation("tv.standin.kadr", kadr.signers.single(), versionCode = 4, apkSha256 = kadr.sha256)
        assertEquals(4, api.rate(2, "inst", 4, proof).getInt("rating"))
        // With the proof's signer replaced, another installation's rating is refused with 403.
        val refused = assertThrows(StoreApiException::class.java) { api.rate(2, "other", 5, proof.copy(signerSha256 = "0".repeat(64))) }
        assertEquals(403 to "rating_requires_installation", refused.statusCode to refused.errorCode)
        // The favorite comes from the earlier syncFavorites, and the 4.0 average from the one
        // rating.
        val engagement = api.getEngagement(2, "inst")
        assertEquals(listOf(4, 4.0, 1L, 1L, true), listOf(engagement.getInt("rating"), engagement.getDouble("rating_average"),
            engagement.getLong("rating_count"), engagement.getLong("favorites_count"), engagement.getBoolean("favorite")))
        assertEquals(listOf(4.0, 1L), api.getApp(2).let { listOf(it.ratingAverage, it.favoritesCount) })

        val stats = api.getStats()
        assertEquals(releases.size to 0L, stats.apps to stats.downloads)
        // Nothing has been downloaded yet, and the top list holds every release in catalog order.
        assertEquals(releases.map { it.id to it.packageName }, stats.top.map { it.id to it.packageName })

        val idea = api.submitIdea("inst", "r1", "Идея")
        assertTrue(idea.getBoolean("accepted"))
        assertEquals("Идея", StoreStandInServer.ideas().single().getString("message"))
        assertEquals("home", api.getBanner("home").getString("placement"))
        assertTrue(api.claimBanner("home", "c1", "inst", 2).getBoolean("accepted"))
        assertFalse(JSONObject(api.getAdvertisingPolicyRaw()).getBoolean("ads_enabled"))
    }
}
