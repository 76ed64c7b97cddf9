package tv.eva.app.store.ui

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import tv.eva.app.MainActivity
import tv.eva.app.RealSigningInfoShadow
import tv.eva.app.ShadowMemoryMappedFileDataSource
import tv.eva.app.StoreTestHost
import tv.eva.app.store.api.StoreApi
import tv.eva.app.store.install.StoreRatingInstallation
import tv.eva.app.store.install.StoreRatingPolicy
import tv.eva.app.store.repository.StorePreferences
import tv.eva.app.store.telemetry.StoreTelemetry
import tv.eva.app.store.updates.StoreUpdateChecker
import tv.eva.stubs.StoreStandInServer

/**
 * Package name of the app behind the first featured card, server app id 1.
 */
private const val EFIR = "tv.standin.efir"

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowMemoryMappedFileDataSource::class, RealSigningInfoShadow::class], qualifiers = "w960dp-h540dp-land-television-mdpi")
class StoreCardJobsTest {
    @get:Rule(order = 0) val host = StoreTestHost()
    // The start's own update check stays out of the bell test's way.
    @get:Rule(order = 1) val noStartCheck = object : ExternalResource() {
        override fun before() { StorePreferences(host.context).automaticChecksEnabled = false }
    }
    /**
     * This rule launches MainActivity, so it comes after the preference change above.
     */
    @get:Rule(order = 2) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * The id the server keys favourites and ratings by, read fresh each time from telemetry.
     */
    private val installationId get() = StoreTelemetry.installationId(host.context)

    /**
     * Matches either visible text or a content description, by substring unless told otherwise.
     */
    private fun shown(text: String, substring: Boolean = true) =
        rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() ||
            rule.onAllNodesWithContentDescription(text, substring).fetchSemanticsNodes().isNotEmpty()

    /**
     * Waits for the catalog to load, opens the first featured app, and waits until its description
     * and download count are shown.
     */
    private fun openEfir() {
        rule.waitUntil(20_000) { rule.onAllNodesWithTag("store-featured-1").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithTag("store-featured-1").performClick()
        rule.waitUntil(10_000) { shown("Каналы эфирного телевидения") && shown("Скачиваний") }
    }

    @Test fun favouriteFromTheCard() {
        openEfir()
        rule.onNodeWithTag("store-app-favorite").performClick()
        // The favourite must reach the server under this installation's id.
        rule.waitUntil(10_000) { StoreStandInServer.favorites(installationId) == setOf(1L) }
        assertTrue(StorePreferences(host.context).isFavorite(EFIR))
        rule.onNodeWithText("Назад").performClick()
        rule.onNodeWithTag("store-category-favorites").performClick()
        // Under the favourites category, kadr, which was not marked, disappears.
        rule.waitUntil(5_000) { !shown("Кадр Плеер") }
        rule.onNodeWithText("Эфир ТВ").performClick()
        // Reopened, the card shows the favourite count of 1.
        rule.waitUntil(10_000) { shown("в избранном 1") }
    }

    @Test fun bellTurnsTheAppsUpdateNotificationsOffAndOn() {
        // efir at version 1 makes an update available to the checker.
        host.install(EFIR, 1)
        shadowOf(host.context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val manager = host.context.getSystemService(NotificationManager::class.java)
        openEfir()
        rule.onNodeWithTag("store-app-notifications").performClick()
        rule.waitForIdle()
        assertFalse(StorePreferences(host.context).appNotificationsEnabled(EFIR))
        // The update is still counted while the bell is off, but no notification is posted.
        assertEquals(1, StoreUpdateChecker.checkNow(host.context, notify = true).updateCount)
        assertTrue(shadowOf(manager).allNotifications.isEmpty())
        rule.onNodeWithTag("store-app-notifications").performClick()
        rule.waitForIdle()
        StoreUpdateChecker.checkNow(host.context, notify = true)
        // With the bell on again, the same check posts a notification titled with the app's name.
        assertEquals("Доступно обновление: Эфир ТВ", shadowOf(manager).allNotifications.single().extras.getString(Notification.EXTRA_TITLE))
    }

    @Test fun rateTheInstalledApp() {
        openEfir()
        // Before efir is installed, rating is refused with the policy's message.
        rule.waitUntil(10_000) { shown(StoreRatingPolicy.USER_MESSAGE) }
        host.install(EFIR, 2)
        // Another installation rated it 2 before.
        StoreApi().rate(1, "other-installation", 2, StoreRatingInstallation(EFIR, StoreStandInServer.release(1).signers.single()))
        rule.onNodeWithText("Назад").performClick()
        rule.onNodeWithTag("store-featured-1").performClick()
        val star = rule.onNodeWithContentDescription("Оценка 4 из 5")
        // The stars are only usable once the card sees the installed package, so the test waits
        // rather than clicking at once.
        rule.waitUntil(10_000) { runCatching { star.assertIsEnabled() }.isSuccess }
        star.performClick()
        rule.waitUntil(10_000) { StoreStandInServer.ratings(1)[installationId] == 4 }
        // With scores 2 and 4, the card shows two ratings with an average of 3.0.
        rule.waitUntil(5_000) { shown("Ваша оценка") && shown("оценок 2") && shown("3.0", substring = false) }
        // Opened again, the card reads this installation's rating back from the server.
        rule.onNodeWithText("Назад").performClick()
        rule.onNodeWithTag("store-featured-1").performClick()
        rule.waitUntil(10_000) { shown("Ваша оценка") && shown("оценок 2") }
        // Removed while its card is open: the next star is refused, and the refusal is shown once.
        rule.waitUntil(10_000) { runCatching { star.assertIsEnabled() }.isSuccess }
        // The package is removed behind the open card's back, so the next rating finds no
        // installed copy.
        shadowOf(host.context.packageManager).deletePackage(EFIR)
        rule.onNodeWithContentDescription("Оценка 5 из 5").performClick()
        rule.waitUntil(10_000) { shown(StoreRatingPolicy.USER_MESSAGE) }
        // Exactly one copy of the refusal message appears.
        assertEquals(1, rule.onAllNodesWithText(StoreRatingPolicy.USER_MESSAGE).fetchSemanticsNodes().size)
        // The refused rating leaves the stored score of 4 unchanged.
        assertEquals(4, StoreStandInServer.ratings(1)[installationId])
    }
}
