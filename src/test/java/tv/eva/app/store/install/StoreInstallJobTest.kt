/*
 * Launches MainActivity as a TV-sized landscape Compose screen and walks installs through the UI:
 * open a card, press its action button, and catch the intents the store starts. Waits poll the
 * semantics tree or the started-activity queue for up to 20 seconds, idling the main looper so
 * queued work runs. Journal events carrying install_attempt_id show which steps of an attempt
 * happened, and StoreStandInServer's download count shows how often the APK was fetched.
 */
package tv.eva.app.store.install

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.Lifecycle
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import tv.eva.app.*
import tv.eva.app.store.telemetry.StoreTelemetry
import tv.eva.stubs.StoreStandInServer

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowMemoryMappedFileDataSource::class, RealSigningInfoShadow::class], qualifiers = "w960dp-h540dp-land-television-mdpi")
class StoreInstallJobTest {
    /**
     * Order 0 sets up StoreTestHost before the activity launches.
     */
    @get:Rule(order = 0) val host = StoreTestHost()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private fun openCard(name: String) {
        rule.waitUntil(20_000) { rule.onAllNodesWithText(name).fetchSemanticsNodes().isNotEmpty() }
        // The title can appear in several nodes, so the first one is clicked.
        rule.onAllNodesWithText(name)[0].performClick()
    }

    private fun shown(node: SemanticsMatcher, timeout: Long = 20_000) =
        rule.waitUntil(timeout) { rule.onAllNodes(node).fetchSemanticsNodes().isNotEmpty() }

    private fun press(text: String) {
        // A disabled button with the same text is waited out rather than clicked.
        val button = hasTestTag("store-app-action") and hasText(text) and isEnabled()
        shown(button)
        rule.onNode(button).performClick()
    }

    private fun started(action: String): Intent {
        var found: Intent? = null
        rule.waitUntil(20_000) {
            shadowOf(Looper.getMainLooper()).idle()
            // Pops started intents until one has the action; any popped before it are discarded.
            generateSequence { shadowOf(host.context as Application).nextStartedActivity }.firstOrNull { it.action == action }
                ?.also { found = it } != null
        }
        return found!!
    }

    /** The user comes back to the store from the installer or the settings screen. */
    private fun comeBack() = with(rule.activityRule.scenario) {
        // Pausing to STARTED and resuming replays the return to the store, when it rechecks
        // install state and permission.
        moveToState(Lifecycle.State.STARTED)
        moveToState(Lifecycle.State.RESUMED)
    }

    /**
     * Reads up to 500 journal events and keeps only those tied to an install attempt.
     */
    private fun events() = StoreTelemetry.journal(host.context).nextEvents(500).map { JSONObject(it.payload) }.filter { it.has("install_attempt_id") }

    @Test fun installFromTheCardThroughToOpen() {
        openCard("Кадр Плеер")
        press("Установить")
        val installer = started(Intent.ACTION_INSTALL_PACKAGE)
        // The installer's content URI must serve exactly the downloaded APK bytes.
        assertArrayEquals(StoreStandInServer.apk("tv.standin.kadr", 4).readBytes(),
            host.context.contentResolver.openInputStream(installer.data!!)!!.use { it.readBytes() })
        shown(hasTestTag("store-app-message") and hasText("Готово к установке"), 5_000)

        // The shadow now reports kadr 4 as installed, and the card should see it on resume.
        host.install("tv.standin.kadr", 4)
        comeBack()
        shown(hasTestTag("store-app-message") and hasText("Приложение установлено"), 10_000)
        press("Открыть")
        val open = started(Intent.ACTION_MAIN)
        assertEquals("tv.standin.kadr", open.component!!.packageName)
        assertTrue(open.hasCategory(Intent.CATEGORY_LEANBACK_LAUNCHER))
        // Exactly two attempt events, in this order, and a single download of app 2.
        assertEquals(listOf("installer_open_requested", "install_succeeded"), events().map { it.getString("event") })
        assertEquals(1L, StoreStandInServer.downloads(2))
    }

    @Test fun withoutTheInstallPermissionTheCardOpensTheSettings() {
        // Without this permission the installer intent is still started, and on return the card
        // offers the settings.
        shadowOf(host.context.packageManager).setCanRequestPackageInstalls(false)
        openCard("Эфир ТВ")
        press("Установить")
        started(Intent.ACTION_INSTALL_PACKAGE)
        comeBack()
        shown(hasText("Разрешить установку"), 10_000)
        rule.onNodeWithText("Разрешить установку").performClick()
        // Settings open for the store's own package.
        assertEquals("package:tv.eva.store", started(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).dataString)

        // allowed in the settings: the same attempt hands the APK already downloaded to the installer
        shadowOf(host.context.packageManager).setCanRequestPackageInstalls(true)
        comeBack()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Разрешить установку").fetchSemanticsNodes().isEmpty() }
        press("Установить")
        started(Intent.ACTION_INSTALL_PACKAGE)
        val handoffs = events().filter { it.getString("event") == "installer_open_requested" }
        assertEquals(2, handoffs.size)
        // One attempt id across both handoffs and one download: the permission detour reuses the
        // attempt and its APK.
        assertEquals(1, handoffs.map { it.getString("install_attempt_id") }.distinct().size)
        assertEquals(1L, StoreStandInServer.downloads(1))
    }
}
