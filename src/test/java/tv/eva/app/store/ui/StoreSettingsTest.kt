/*
 * Robolectric UI tests of the store's settings screen on a landscape TV configuration, driven like
 * a remote: launch() turns touch mode off, starts MainActivity, waits for a catalog entry and
 * opens the row titled "Настройки". Rows are found by their exact title and checked by the other
 * texts merged into the same node, such as "Вкл" or a size. To check that a choice is kept, a test
 * closes the first ActivityScenario and asserts the same texts after a second launch.
 * CountingSoundViewRoot counts sound effects so the sounds of a focus move can be measured.
 */
package tv.eva.app.store.ui

import android.view.ViewRootImpl
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.platform.app.InstrumentationRegistry
import java.io.File
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowViewRootImpl
import tv.eva.app.MainActivity
import tv.eva.app.RealSigningInfoShadow
import tv.eva.app.ShadowMemoryMappedFileDataSource
import tv.eva.app.StoreTestHost
import tv.eva.app.store.model.StoreDownloadPhase
import tv.eva.app.store.telemetry.StoreTelemetry
import tv.eva.stubs.StoreStandInServer

/** Counts the sound effects views play (Robolectric's own shadow drops them). */
@Implements(ViewRootImpl::class, isInAndroidSdk = false)
class CountingSoundViewRoot : ShadowViewRootImpl() {
    /**
     * Counts instead of playing; the counter is static and shared by every view root and every
     * test, so callers reset it before measuring.
     */
    @Implementation override fun playSoundEffect(effectId: Int) { played++ }
    companion object { var played = 0 }
}

@RunWith(RobolectricTestRunner::class)
@Config(
    shadows = [ShadowMemoryMappedFileDataSource::class, RealSigningInfoShadow::class, CountingSoundViewRoot::class],
    qualifiers = "w960dp-h540dp-land-television-mdpi",
)
class StoreSettingsTest {
    /**
     * Order 0 makes the host rule the outer one, so it is set up before the Compose rule and torn
     * down after it.
     */
    @get:Rule(order = 0) val host = StoreTestHost()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    /**
     * Polls for up to 20 seconds until some node's text contains the given text; on timeout
     * waitUntil throws and the test fails.
     */
    private fun waitFor(text: String) =
        compose.waitUntil(20_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * An exact-title match that must resolve to exactly one node when an action or assertion runs;
     * since a row's texts are merged, its value can be checked with hasText on the same node.
     */
    private fun row(title: String) = compose.onNodeWithText(title)

    private fun ActivityScenario<MainActivity>.model(): StoreViewModel {
        var vm: StoreViewModel? = null
        // ViewModelProvider over the activity returns the StoreViewModel held in that activity's
        // ViewModelStore; onActivity runs the block on the main thread before returning, so vm is
        // set by the !!.
        onActivity { vm = ViewModelProvider(it)[StoreViewModel::class.java] }
        return vm!!
    }

    /** The store started with the remote (the window is not in touch mode), with its settings open when asked. */
    private fun launch(settings: Boolean = true): ActivityScenario<MainActivity> {
        // Set before the launch so the window starts outside touch mode, where DirectionDown moves
        // focus as a remote does.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        return ActivityScenario.launch(MainActivity::class.java).also {
            waitFor("Кадр Плеер")
            if (settings) row("Настройки").performClick()
        }
    }

    /**
     * Text of the first focused node, or null when nothing is focused or that node has no text;
     * the value is the node's list of texts.
     */
    private fun focused() = compose.onAllNodes(isFocused()).fetchSemanticsNodes().firstOrNull()?.config?.getOrNull(SemanticsProperties.Text)

    /** Moves the focus one row down with the remote; returns the sounds played meanwhile. */
    @OptIn(ExperimentalTestApi::class)
    private fun soundsOfAFocusMove(): Int {
        val before = focused()
        CountingSoundViewRoot.played = 0
        compose.onRoot().performKeyInput { pressKey(Key.DirectionDown) }
        compose.waitForIdle()
        // Fails if focus did not change, for example on the last row, so a zero count means a
        // silent move rather than no move.
        assertNotEquals(before, focused())
        return CountingSoundViewRoot.played
    }

    /**
     * All three toggles start at "Вкл" and a focus move makes sound; once they are turned off a
     * move is silent, and after a relaunch they read "Выкл" and moves stay silent.
     */
    @Test fun togglesAndFocusSoundKeptAfterRestart() {
        val toggles = listOf("Уведомления об обновлениях", "Автоматическая проверка", "Звук переключения кнопок")
        launch().use {
            assertTrue(soundsOfAFocusMove() > 0)
            toggles.forEach { row(it).assert(hasText("Вкл")).performClick() }
            assertEquals(0, soundsOfAFocusMove())
        }
        launch().use {
            toggles.forEach { row(it).assert(hasText("Выкл")) }
            assertEquals(0, soundsOfAFocusMove())
        }
    }

    @Test fun defaultSortOrdersTheCatalogAndIsKept() {
        val byNameDescending = StoreStandInServer.releases().map { it.app.getString("name") }.sortedDescending()
        launch().use {
            row("Сортировка по умолчанию").performClick()
            row("По названию Я-А").performClick()
            row("По названию Я-А").assert(hasText("Выбрано"))
            row("Назад").performClick()
            row("Сортировка по умолчанию").assert(hasText("По названию Я-А"))
            row("Назад").performClick()
            // After leaving settings the view model's visible list must equal that exact list, so
            // no release is left out.
            assertEquals(byNameDescending, it.model().state.value.visibleApps.map { app -> app.name })
        }
        launch().use {
            row("Сортировка по умолчанию").assert(hasText("По названию Я-А"))
            assertEquals(byNameDescending, it.model().state.value.visibleApps.map { app -> app.name })
        }
    }

    @Test fun cleanupFreesApksKeepsFreshPartsAndFailsTheGoneReadyDownload() {
        // A partial download of another app, written before launch; it must survive both the
        // startup cleanup and the manual one, and its 3000 bytes count toward the shown size.
        val part = File(host.context.filesDir, "store/apks/tv.standin.efir/2/app.apk.part")
        part.parentFile!!.mkdirs()
        part.writeBytes(ByteArray(3000))
        launch(settings = false).use {
            // A downloaded APK that the start's cleanup (done once client_seen is recorded) left alone is restored on its card.
            compose.waitUntil(20_000) { StoreTelemetry.journal(host.context).nextEvents().any { "client_seen" in it.payload } }
            val apk = File(host.context.filesDir, "store/apks/tv.standin.kadr/4/app.apk")
            // Copied only after client_seen, so the startup cleanup has already run and cannot
            // remove it.
            val size = StoreStandInServer.apk("tv.standin.kadr", 4).copyTo(apk).length()
            val state = it.model().state
            compose.onAllNodesWithText("Кадр Плеер")[0].performClick()
            compose.waitUntil(20_000) { state.value.downloadState.phase == StoreDownloadPhase.READY }
            row("Назад").performClick()
            row("Настройки").performClick()
            val cleanup = "Очистить загруженные APK"
            // The settings row first shows the APK and the .part file together.
            waitFor(formatStoreStorageSize(size + part.length()))
            row(cleanup).performClick()
            // The freed amount is the APK alone, so the .part file was kept.
            waitFor("Освобождено ${formatStoreStorageSize(size)}.")
            // The row keeps "Очистка..." until the size left is read again, after the message.
            compose.waitUntil(20_000) { runCatching { row(cleanup).assert(hasText(formatStoreStorageSize(part.length()))) }.isSuccess }
            assertTrue(!apk.exists() && part.exists())
            // The card's READY download turns to ERROR with a message once its APK is removed.
            assertEquals(StoreDownloadPhase.ERROR, state.value.downloadState.phase)
            assertTrue(state.value.downloadState.message.startsWith("Загруженный APK удален"))
            // With the .part file gone too, nothing is left: a second cleanup says so and the row
            // reads "0 Б".
            part.delete()
            row(cleanup).performClick()
            waitFor("Загруженные APK уже удалены.")
            compose.waitUntil(20_000) { runCatching { row(cleanup).assert(hasText("0 Б")) }.isSuccess }
        }
    }

    /**
     * Only checks that the developer info screen and the idea screen open, by waiting for a known
     * line of each.
     */
    @Test fun developerInfoAndIdeaOpen() {
        launch().use {
            row("Для разработчиков приложений").performClick()
            waitFor("Добро пожаловать в Eva Store!")
            row("Назад").performClick()
            row("Предложить идею").performClick()
            waitFor("Что можно улучшить в Eva Store?")
        }
    }
}
