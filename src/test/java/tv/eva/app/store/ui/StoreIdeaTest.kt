/*
 * Tests the idea submission screen and StoreIdeasRepository: length limits, the draft kept on
 * disk, request ids and the cooldown after sending. The UI tests open the screen from the
 * settings, replace the saved draft, and wait until the text reaches the draft file before
 * submitting. ideaRules uses a MockWebServer to check which acknowledgements clear the draft and
 * which keep it. It also checks how the server's next-allowed time becomes a local cooldown.
 */
package tv.eva.app.store.ui

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import java.io.File
import java.io.IOException
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import tv.eva.app.RealSigningInfoShadow
import tv.eva.app.ShadowMemoryMappedFileDataSource
import tv.eva.app.MainActivity
import tv.eva.app.StoreTestHost
import tv.eva.app.store.api.StoreApi
import tv.eva.app.store.repository.StoreIdeasRepository
import tv.eva.app.store.repository.StoreIdeasRepository.Draft
import tv.eva.app.store.telemetry.StoreTelemetry
import tv.eva.stubs.StoreStandInServer

/**
 * Milliseconds in one day, used for server clocks and cooldown ranges.
 */
private const val DAY = 24L * 60 * 60 * 1000
/**
 * A single code point stored as two UTF-16 chars. It shows that limits count code points rather
 * than chars.
 */
private const val RADIO = "\uD83D\uDCFB"

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowMemoryMappedFileDataSource::class, RealSigningInfoShadow::class], qualifiers = "w960dp-h540dp-land-television-mdpi")
class StoreIdeaTest {
    @get:Rule(order = 0) val host = StoreTestHost()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A new repository on each read, so every check goes back to what is stored.
     */
    private val drafts get() = StoreIdeasRepository(host.context)
    private val installationId get() = StoreTelemetry.installationId(host.context)

    // The kept draft's text, read from its file without the repository, whose AtomicFile read would drop a write under way.
    private fun keptText() = runCatching { JSONObject(File(host.context.noBackupFilesDir, "store_idea_draft.json").readText()).getString("text") }.getOrNull()

    /**
     * Opens the idea screen and waits until the input holds the expected text, which is the saved
     * draft or, after sending, nothing.
     */
    private fun openIdea(expected: String) {
        rule.onNodeWithText("Предложить идею").performClick()
        rule.waitUntil(5_000) { runCatching { rule.onNodeWithTag("store-idea-input").assertTextContains(expected) }.isSuccess }
    }

    /**
     * Waits for the settings entry, opens the idea screen over the saved draft, and clears it. It
     * checks that an empty field cannot be sent, then types and submits.
     */
    private fun openIdeaAndSend(text: String) {
        rule.waitUntil(20_000) { rule.onAllNodesWithText("Настройки").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Настройки").performClick()
        openIdea("Черновик")
        rule.onNodeWithTag("store-idea-input").performTextClearance()
        rule.onNodeWithTag("store-idea-submit").assertIsNotEnabled()
        rule.onNodeWithTag("store-idea-input").performTextInput(text)
        // The saves hand the draft lock on through the main looper, which only the host's wait runs.
        host.await(5_000) { keptText() == StoreIdeaPolicy.limit(text) }
        rule.onNodeWithTag("store-idea-submit").performClick()
    }

    /**
     * True once the cooldown notice is on screen.
     */
    private fun cooldownShown() = rule.onAllNodesWithTag("store-idea-cooldown").fetchSemanticsNodes().isNotEmpty()

    @Test fun suggestAnIdeaFromTheSettings() {
        drafts.save("Черновик")
        // 103 code points: the field keeps 100.
        openIdeaAndSend("Больше радио " + RADIO.repeat(90))
        rule.waitUntil(10_000) { cooldownShown() }
        // 13 code points of text plus 87 symbols make the 100 that reach the server.
        assertEquals(listOf("Больше радио " + RADIO.repeat(87)), StoreStandInServer.ideas().map { it.getString("message") })
        rule.onNodeWithTag("store-idea-cooldown").assertTextContains("24 ч", substring = true)
        rule.onNodeWithTag("store-idea-submit").assertIsNotEnabled()
        assertTrue(rule.onAllNodesWithText("Больше радио", substring = true).fetchSemanticsNodes().isEmpty())
        // After a successful send the stored draft is emptied.
        assertEquals("", drafts.read().text)
        // The cooldown is kept: the screen opened again still waits.
        rule.onNodeWithTag("store-idea-back").performClick()
        // Reopened, the field is empty and the cooldown is read back from storage.
        openIdea("")
        rule.waitUntil(5_000) { cooldownShown() }
        rule.onNodeWithTag("store-idea-input").performTextInput("Ещё")
        rule.onNodeWithTag("store-idea-submit").assertIsNotEnabled()
    }

    @Test fun aSecondIdeaInsideTheServersWindowKeepsItsCooldownAndDraft() {
        StoreStandInServer.clock = { 5 * DAY }
        StoreApi().submitIdea(installationId, "earlier", "Первая")
        // The server's own clock went back two days: its window looks three days long, the client waits one.
        StoreStandInServer.clock = { 3 * DAY }
        drafts.save("Черновик")
        openIdeaAndSend("Вторая")
        rule.waitUntil(10_000) { rule.onAllNodesWithTag("store-idea-message").fetchSemanticsNodes().isNotEmpty() }
        // The server refuses the second idea, and the screen shows the failure.
        rule.onNodeWithTag("store-idea-message").assertTextContains("Не удалось отправить предложение")
        // The client shows a full 24 h cooldown, not the server's longer window.
        rule.onNodeWithTag("store-idea-cooldown").assertTextContains("24 ч 0 мин.", substring = true)
        rule.onNodeWithTag("store-idea-input").assertTextContains("Вторая")
        val kept = drafts.read()
        assertEquals("Вторая", kept.text)
        // The stored next-allowed time is about one local day from now, within a minute of slack.
        assertTrue(kept.nextAllowedAtMs in System.currentTimeMillis() + DAY - 60_000..System.currentTimeMillis() + DAY)
        // Only the first idea reached the server.
        assertEquals(1, StoreStandInServer.ideas().size)
    }

    @Test fun ideaRules() {
        // 101 symbols are cut to 100, which is 200 UTF-16 chars.
        assertEquals(RADIO.repeat(100), StoreIdeaPolicy.limit(RADIO.repeat(101)))
        // The cut falls between code points, so the kept symbol is never split.
        assertEquals("a".repeat(99) + RADIO, StoreIdeaPolicy.limit("a".repeat(99) + RADIO + RADIO))
        assertTrue(StoreIdeaPolicy.canSubmit(RADIO.repeat(100)))
        // 101 plain chars exceed the limit and cannot be sent.
        assertFalse(StoreIdeaPolicy.canSubmit("a".repeat(101)))
        // Blank text cannot be sent.
        assertFalse(StoreIdeaPolicy.canSubmit("  "))
        val server = MockWebServer()
        val repository = StoreIdeasRepository(host.context, StoreApi(server.url("/").toString().trimEnd('/')))
        val id = repository.save("Идея").requestId
        // Text that differs only by surrounding spaces keeps the same request id.
        assertEquals(id, repository.save(" Идея ").requestId)
        // Changed text gets a new id.
        assertNotEquals(id, repository.save("Идея 2").requestId)
        val first = repository.save("Идея").requestId
        // An acknowledgement of another request (or not a boolean true) leaves the draft for a retry.
        for (ack in listOf(JSONObject().put("accepted", true).put("request_id", "other"), JSONObject().put("accepted", "true").put("request_id", first))) {
            server.enqueue(MockResponse().setBody(ack.toString()))
            // Each bad acknowledgement makes submit throw IOException, and the draft stays as it
            // was with the same id.
            assertThrows(IOException::class.java) { repository.submit(installationId, "Идея") }
            assertEquals(Draft("Идея", first), repository.read())
        }
        // The retry of the unchanged text reuses its id; the server's three days land on the local clock as one.
        server.enqueue(MockResponse().setBody(JSONObject().put("accepted", true).put("request_id", first)
            .put("server_time_ms", 1_000_000).put("next_allowed_at_ms", 1_000_000 + 3 * DAY).toString()))
        val sent = repository.submit(installationId, "Идея")
        // All three requests, including the two refused ones, carried the same request id.
        assertEquals(List(3) { first }, List(3) { JSONObject(server.takeRequest().body.readUtf8()).getString("request_id") })
        // The accepted send clears the draft text.
        assertEquals("", sent.text)
        assertTrue(sent.nextAllowedAtMs in System.currentTimeMillis() + DAY - 60_000..System.currentTimeMillis() + DAY)
        // The returned draft is the same one that was stored.
        assertEquals(sent, repository.read())
        server.shutdown()
    }
}
