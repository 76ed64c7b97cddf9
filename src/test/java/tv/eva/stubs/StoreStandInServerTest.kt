package tv.eva.stubs

import android.content.pm.PackageManager
import android.os.Build
import androidx.test.core.app.ApplicationProvider
import java.security.MessageDigest
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import tv.eva.app.RealSigningInfoShadow
import tv.eva.app.ShadowMemoryMappedFileDataSource

/** Smoke test of the stand-in store server with plain okhttp, and of its APKs under Robolectric's package manager. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowMemoryMappedFileDataSource::class, RealSigningInfoShadow::class])
class StoreStandInServerTest {
    private val http = OkHttpClient.Builder().followRedirects(false).build()
    private lateinit var base: String

    @Before fun start() { StoreStandInServer.start(); base = System.getProperty("eva.store.server_url")!! }
    @After fun stop() = StoreStandInServer.stop()

    private fun call(path: String, method: String = "GET", body: JSONObject? = null, range: String? = null) =
        http.newCall(Request.Builder().url(if (path.startsWith("http")) path else "$base/$path")
            .method(method, body?.toString()?.toRequestBody("application/json".toMediaType()))
            .apply { range?.let { header("Range", it) } }.build()).execute()

    private fun json(path: String, method: String = "GET", body: JSONObject? = null, code: Int = 200) =
        call(path, method, body).use { assertEquals(path, code, it.code); JSONObject(it.body!!.string()) }

    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    @Test fun catalogCardCategoriesStats() {
        val apps = json("api/store/v1/apps").getJSONArray("apps")
        assertEquals(6, apps.length())
        val all = (0 until apps.length()).map { apps.getJSONObject(it) }
        assertTrue(all.any { it.getInt("featured_rank") > 0 })
        assertTrue(all.any { it.getString("app_type") == "mod" })
        assertTrue(all.any { it.getBoolean("developer_managed") && it.getString("developer_source_url").startsWith("https://") })
        assertTrue(all.any { it.getJSONObject("version").getJSONArray("architectures").toString() == "[\"x86_64\"]" })
        val signers = all.map { it.getJSONObject("version").getJSONObject("signing").getJSONArray("current_signers_sha256")[0] }
        assertEquals(2, signers.distinct().size)
        assertEquals(1, json("api/store/v1/apps?category=players").getJSONArray("apps").length())
        val card = json("api/store/v1/apps/1")
        assertEquals(all[0].toString(), card.toString())
        assertEquals(StoreStandInServer.release(1).file.length(), card.getJSONObject("version").getLong("size"))
        call(card.getString("qr_image")).use { assertEquals("image/png", it.header("Content-Type")) }
        call(card.getString("icon")).use { assertEquals(200, it.code) }
        assertTrue(json("api/store/v1/categories").getJSONArray("categories").length() >= 3)
        assertEquals(6, json("api/store/v1/stats").getInt("apps"))
        assertEquals(true, json("api/store/v1/update?package_name=tv.standin.efir&version_code=1").getBoolean("update"))
        assertEquals("[]", Build.SUPPORTED_ABIS.filter { it == "x86_64" }.toString())
    }

    @Test fun downloadViaRedirectWithRange() {
        val card = json("api/store/v1/apps/2")
        val version = card.getJSONObject("version")
        call(card.getString("download"), "HEAD").use { assertEquals(302, it.code) }
        assertEquals(0, StoreStandInServer.downloads(2))
        val apk = call(card.getString("download")).use {
            assertEquals(302, it.code)
            it.request.url.resolve(it.header("Location")!!)!!.toString()
        }
        assertEquals(1, StoreStandInServer.downloads(2))
        call(apk, "HEAD").use { assertEquals(version.getLong("size").toString(), it.header("Content-Length")) }
        val head = call(apk, range = "bytes=0-999").use { assertEquals(206, it.code); it.body!!.bytes() }
        val rest = call(apk, range = "bytes=1000-").use {
            assertEquals(206, it.code)
            assertEquals("bytes 1000-${version.getLong("size") - 1}/${version.getLong("size")}", it.header("Content-Range"))
            it.body!!.bytes()
        }
        assertEquals(version.getString("sha256"), sha256(head + rest))
        call(apk, range = "bytes=${version.getLong("size")}-").use { assertEquals(416, it.code) }
        assertEquals(2L, json("api/store/v1/stats").getJSONArray("top").getJSONObject(0).getLong("id"))

        // the APK as Android reads it: package, version and signer as the card says
        val file = kotlin.io.path.createTempFile(suffix = ".apk").toFile().apply { writeBytes(head + rest) }
        @Suppress("DEPRECATION")
        val info = ApplicationProvider.getApplicationContext<android.content.Context>().packageManager.getPackageArchiveInfo(
            file.path, PackageManager.GET_SIGNING_CERTIFICATES or PackageManager.GET_SIGNATURES or PackageManager.GET_ACTIVITIES,
        )!!
        assertEquals(card.getString("package_name"), info.packageName)
        assertEquals(version.getLong("code"), info.longVersionCode)
        assertEquals("tv.standin.kadr.MainActivity", info.activities!!.single().name)
        assertEquals(version.getJSONObject("signing").getJSONArray("current_signers_sha256").getString(0),
            sha256(info.signingInfo!!.apkContentsSigners.single().toByteArray()))
    }

    @Test fun engagementIdeasTelemetryQueue() {
        val signing = json("api/store/v1/apps/1").getJSONObject("version").getJSONObject("signing")
        val proof = JSONObject().put("package_name", "tv.standin.efir")
            .put("signer_sha256", signing.getJSONArray("current_signers_sha256")[0])
        val rating = JSONObject().put("installation_id", "i1").put("rating", 4).put("installed_app", proof)
        val denied = json("api/store/v1/apps/6/engagement", "PUT", rating, 403)
        assertEquals("rating_requires_installation", denied.getJSONObject("detail").getString("error_code"))
        proof.put("apk_sha256", "0".repeat(64))
        json("api/store/v1/apps/1/engagement", "PUT", rating, 403)
        proof.put("apk_sha256", signing.getString("apk_sha256"))
        assertEquals(4.0, json("api/store/v1/apps/1/engagement", "PUT", rating).getDouble("rating_average"), 0.0)
        json("api/store/v1/favorites", "PUT", JSONObject().put("installation_id", "i1").put("app_ids", JSONArray(listOf(1, 3))))
        assertEquals(setOf(1L, 3L), StoreStandInServer.favorites("i1"))
        val engagement = json("api/store/v1/apps/1/engagement?installation_id=i1")
        val counts = listOf(engagement.getInt("rating"), engagement.getInt("rating_count"), engagement.getInt("favorites_count"))
        assertEquals(listOf(4, 1, 1), counts)

        val idea = JSONObject().put("installation_id", "i1").put("request_id", "r1").put("message", "Тёмная тема")
            .put("store_version_code", 10)
        val accepted = json("api/store/v1/ideas", "POST", idea)
        assertEquals(StoreStandInServer.IDEA_COOLDOWN_MS, accepted.getLong("next_allowed_at_ms") - accepted.getLong("server_time_ms"))
        assertEquals(accepted.getLong("next_allowed_at_ms"), json("api/store/v1/ideas", "POST", idea).getLong("next_allowed_at_ms"))
        val detail = json("api/store/v1/ideas", "POST", idea.put("request_id", "r2"), 429).getJSONObject("detail")
        assertEquals("idea_cooldown", detail.getString("error_code"))
        StoreStandInServer.clock = { System.currentTimeMillis() + StoreStandInServer.IDEA_COOLDOWN_MS }
        try { json("api/store/v1/ideas", "POST", idea) } finally { StoreStandInServer.clock = System::currentTimeMillis }
        assertEquals(2, StoreStandInServer.ideas().size)

        val event = JSONObject().put("event_id", "e1").put("event", "install_succeeded")
        assertEquals("accepted", json("api/store/v2/telemetry", "POST", event).getString("status"))
        assertEquals("duplicate", json("api/store/v2/telemetry", "POST", event).getString("status"))
        assertEquals(1, StoreStandInServer.telemetryEvents().size)
        val batch = json("api/store/v2/update-batches", "POST", JSONObject().put("batch_id", "b1").put("revision", 3))
        assertEquals(listOf("b1", 3L, "accepted"), listOf(batch.getString("batch_id"), batch.getLong("revision"), batch.getString("status")))
        assertEquals(3L, StoreStandInServer.updateBatches().getValue("b1").getLong("revision"))
    }
}
