/*
 * Robolectric tests of "update all", a queue that updates installed apps one at a time through
 * PackageInstaller sessions. A test drives it either from the screen (MainActivity and Compose) or
 * from StoreViewModel instances in ViewModelStores of its own; clearing such a store and building
 * a new model stands in for a restart. SystemInstall plays Android's part for one session: it
 * takes the install activity the queue started, sets it up, and later delivers a success status
 * after host.install has raised the installed version. Each wait polls while running the main
 * looper, and queue state is read from the view model or from StoreUpdateQueueStore.
 */
package tv.eva.app.store.updates

import android.app.Application
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ActivityScenario
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import tv.eva.app.MainActivity
import tv.eva.app.RealSigningInfoShadow
import tv.eva.app.ShadowMemoryMappedFileDataSource
import tv.eva.app.StoreTestHost
import tv.eva.app.store.install.StoreSessionInstallActivity
import tv.eva.app.store.telemetry.StoreTelemetry
import tv.eva.app.store.ui.StoreViewModel
import tv.eva.app.store.ui.StoreViewModelFactory
import tv.eva.app.store.ui.bulkItemStatus
import tv.eva.app.store.ui.bulkSummary
import tv.eva.app.store.updates.StoreUpdateItemStatus.CANCELLED
import tv.eva.app.store.updates.StoreUpdateItemStatus.QUEUED
import tv.eva.app.store.updates.StoreUpdateItemStatus.SUCCEEDED
import tv.eva.app.store.updates.StoreUpdateItemStatus.WAITING_INSTALLATION
import tv.eva.app.store.updates.StoreUpdateItemStatus.WAITING_PERMISSION

private const val EFIR = "tv.standin.efir"
private const val KADR = "tv.standin.kadr"

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowMemoryMappedFileDataSource::class, RealSigningInfoShadow::class], qualifiers = "w960dp-h540dp-land-television-mdpi")
class StoreUpdateAllTest {
    @get:Rule(order = 0) val host = StoreTestHost()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    /**
     * A getter, so each use asks the context's package manager again.
     */
    private val installer get() = host.context.packageManager.packageInstaller

    /**
     * Polls for up to 30 seconds of wall time; each round advances the paused main looper by 10
     * ms, running what falls due, and sleeps 10 ms so background threads can progress. On timeout,
     * check throws IllegalStateException.
     */
    private fun await(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
    }

    /**
     * Drains Robolectric's record of started activities: nextStartedActivity removes each intent
     * it returns and gives null when none is left, which ends the sequence. Intents before the
     * match are dropped too, so each call consumes what it looked at. The wait strategy is passed
     * in so screen tests can poll through Compose.
     */
    private fun started(wait: (() -> Boolean) -> Unit, match: (Intent) -> Boolean): Intent {
        val app = shadowOf(host.context as Application)
        var found: Intent? = null
        wait { generateSequence { app.nextStartedActivity }.firstOrNull(match)?.also { found = it } != null }
        // Set by now, because wait returns only once the condition has held.
        return found!!
    }

    /** Android's side of one session install the queue asked for: the session is committed, then [finish] answers. */
    private inner class SystemInstall(wait: (() -> Boolean) -> Unit = ::await) {
        /**
         * The fields are read in order: first the install activity's own intent (no action), which
         * is set up through resume; then the status callback intent (with an action); and last the
         * session id.
         */
        private val session = StoreSessionInstallActivity::class.java.name
        val activity = Robolectric.buildActivity(
            StoreSessionInstallActivity::class.java,
            started(wait) { it.component?.className == session && it.action == null },
        ).setup()
        // The status PendingIntent's intent, which Robolectric fires at commit without the extras Android adds.
        private val callback = started(wait) { it.component?.className == session && it.action != null }
        /**
         * The highest id among this app's sessions, taken as the session just opened for this
         * install.
         */
        val id = installer.mySessions.maxOf { it.sessionId }

        fun finish(packageName: String, versionCode: Long) {
            // The package is recorded at its new version before the status is delivered, so
            // anything that reads the installed version on success already finds it.
            host.install(packageName, versionCode)
            // The callback intent is resent to the same activity as a new intent, now with the
            // session id and a success status.
            activity.newIntent(
                Intent(callback).putExtra(PackageInstaller.EXTRA_SESSION_ID, id)
                    .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS),
            )
        }
    }

    /**
     * Every ViewModelStore that model() made; clearing them after each test clears their view
     * models as well.
     */
    private val stores = mutableListOf<ViewModelStore>()

    @After fun clearModels() = stores.forEach { it.clear() }

    private fun model(): Pair<ViewModelStore, StoreViewModel> {
        val store = ViewModelStore().also(stores::add)
        // A new store yields a new StoreViewModel built by the factory, never one cached from an
        // earlier store.
        return store to ViewModelProvider(store, StoreViewModelFactory(host.context))[StoreViewModel::class.java]
    }

    /**
     * Ready once the catalog has apps and neither a refresh nor the queue load is running.
     */
    private fun StoreViewModel.awaitCatalog() = await { state.value.apps.isNotEmpty() && !state.value.refreshing && !state.value.bulkQueueLoading }
    /**
     * Throws a NullPointerException when there is no queue.
     */
    private val StoreViewModel.queue get() = state.value.bulkQueue!!
    /**
     * Exactly one item per package, or single throws.
     */
    private fun StoreViewModel.item(packageName: String) = queue.items.single { it.packageName == packageName }

    /**
     * Efir at 1 and Kadr at 3 give two updates, and only those two of the four names are listed.
     * Efir's result arrives while the activity is stopped and must not move the queue until the
     * activity resumes; then Kadr runs, the summary shows both updated, and the banner can be
     * dismissed.
     */
    @Test fun updateAllFromTheScreenForTwoApps() {
        host.install(EFIR, 1)
        host.install(KADR, 3)
        ActivityScenario.launch(MainActivity::class.java).use {
            // The screen's coroutines resume on the main looper, which waitUntil alone does not run here.
            val wait: (() -> Boolean) -> Unit = { done -> compose.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idle(); done() } }
            wait { compose.onAllNodes(hasText("Обновления · 2")).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("Обновления · 2").performClick()
            compose.waitForIdle()
            for (name in listOf("Эфир ТВ", "Кадр Плеер", "Лаунчер Плюс", "Волна Радио")) {
                val shown = compose.onAllNodes(hasText(name, substring = true)).fetchSemanticsNodes().isNotEmpty()
                // The name is the assertion message; a name is expected to show only for the two
                // apps that have updates.
                assertEquals(name, name in listOf("Эфир ТВ", "Кадр Плеер"), shown)
            }
            compose.onNodeWithTag("store-update-all").performClick()
            val efir = SystemInstall(wait)
            // Home pressed: Android's result comes while the store is stopped, and the queue waits for its return.
            it.moveToState(Lifecycle.State.CREATED)
            efir.finish(EFIR, 2)
            val queue = StoreUpdateQueueStore(host.context)
            // Waits until telemetry marks the first item's attempt as terminal, so the result has
            // been received before the quiet period starts.
            await { runBlocking { StoreTelemetry.attemptStatus(host.context, queue.current()!!.items[0].attemptId!!) }!!.terminalRecorded }
            // Two more seconds of polling give any follow-up work time to run; the items must
            // still be waiting and queued.
            val quiet = System.currentTimeMillis() + 2_000
            await { System.currentTimeMillis() > quiet }
            assertEquals(listOf(WAITING_INSTALLATION, QUEUED), queue.current()!!.items.map { item -> item.status })
            it.moveToState(Lifecycle.State.RESUMED)
            wait { compose.onAllNodes(hasTestTag("store-bulk-current") and hasText("Кадр Плеер: Ожидание результата Android")).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithTag("store-bulk-count").assertTextEquals("1 из 2")
            SystemInstall(wait).finish(KADR, 4)
            wait { compose.onAllNodes(hasText("Обновление завершено")).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithTag("store-bulk-current").assertTextEquals("Обновлено: 2")
            compose.onNodeWithTag("store-bulk-details").performClick()
            compose.onNodeWithTag("store-bulk-dialog").assertExists()
            // The details dialog lists one "· Обновлено" line per updated app.
            assertEquals(2, compose.onAllNodes(hasText("· Обновлено", substring = true)).fetchSemanticsNodes().size)
            compose.onNodeWithTag("store-bulk-close").performClick()
            compose.onNodeWithTag("store-bulk-dismiss").performClick()
            wait { compose.onAllNodes(hasText("Обновление завершено")).fetchSemanticsNodes().isEmpty() }
        }
    }

    /**
     * Without install permission the current item waits for it; after the grant, onBulkForeground
     * moves on to Efir's install. Pausing then holds Efir at WAITING_INSTALLATION even after its
     * result is recorded. Resuming completes Efir and starts Kadr, whose install is then cancelled
     * while paused.
     */
    @Test fun permissionPauseResumeAndCancellingAPausedInstall() {
        host.install(EFIR, 1)
        host.install(KADR, 3)
        shadowOf(host.context.packageManager).setCanRequestPackageInstalls(false)
        val (_, vm) = model()
        vm.awaitCatalog()
        vm.startUpdateAll(host.context)
        await { vm.state.value.bulkQueue?.currentItem?.status == WAITING_PERMISSION }
        vm.openInstallPermissionSettings(host.context)
        // Takes whatever activity was started next, which must be the unknown-sources settings
        // screen.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started(::await) { true }.action)
        shadowOf(host.context.packageManager).setCanRequestPackageInstalls(true)
        // Stands in for the store coming back to the foreground after the permission screen.
        vm.onBulkForeground(host.context, true)
        val efir = SystemInstall()
        await { vm.item(EFIR).status == WAITING_INSTALLATION }

        vm.pauseUpdateAll()
        await { vm.queue.state == StoreUpdateBatchState.PAUSED }
        efir.finish(EFIR, 2)
        await { runBlocking { StoreTelemetry.attemptStatus(host.context, vm.item(EFIR).attemptId!!) }!!.terminalRecorded }
        // Time for the kick the result makes to run, were the paused queue to move on.
        val quiet = System.currentTimeMillis() + 2_000
        await { System.currentTimeMillis() > quiet }
        // Efir's success was recorded but not applied: the paused queue keeps Efir waiting and
        // Kadr queued.
        assertEquals(listOf(WAITING_INSTALLATION, QUEUED), vm.queue.items.map { it.status })

        vm.resumeUpdateAll(host.context)
        val kadr = SystemInstall()
        // Resuming applies Efir's result and opens Kadr's session.
        await { vm.item(EFIR).status == SUCCEEDED && vm.item(KADR).status == WAITING_INSTALLATION }
        vm.pauseUpdateAll()
        await { vm.queue.state == StoreUpdateBatchState.PAUSED }
        vm.cancelPausedInstall()
        await { vm.item(KADR).status == CANCELLED }
        // Cancelling leaves no session behind for Kadr, and the queue stays paused until it is
        // resumed.
        assertNull(installer.getSessionInfo(kadr.id))
        assertEquals(StoreUpdateBatchState.PAUSED, vm.queue.state)
        vm.resumeUpdateAll(host.context)
        await { vm.queue.isComplete }
        assertEquals("Обновлено: 1 · Отменено: 1", bulkSummary(vm.queue))
    }

    /**
     * A queue saved before the view model exists is picked up by onBulkForeground and completes
     * with each item skipped; the reasons are matched in item order, and the first three show
     * their skip labels.
     */
    @Test fun itemsSkippedWhenIncompatibleSignedWithAnotherKeyOrAlreadyCurrent() {
        host.install(EFIR, 2)
        host.install("tv.standin.volna", 1)
        // A queue made earlier, against an older catalog and older installs.
        StoreUpdateQueueStore(host.context).create(
            listOf(
                StoreUpdateQueueItem(0, 5, "tv.standin.peredacha", 5, "Передача файлов"),
                StoreUpdateQueueItem(1, 6, "tv.standin.volna", 2, "Волна Радио"),
                StoreUpdateQueueItem(2, 1, EFIR, 2, "Эфир ТВ"),
                StoreUpdateQueueItem(3, 2, KADR, 9, "Кадр Плеер"),
            ),
        )
        val (_, vm) = model()
        vm.awaitCatalog()
        vm.onBulkForeground(host.context, true)
        await { vm.queue.isComplete }
        assertEquals(listOf("incompatible", "signature_conflict", "already_current", "unavailable"), vm.queue.items.map { it.reason })
        assertEquals(
            listOf("Пропущено: несовместимо с устройством", "Пропущено: другая подпись приложения", "Пропущено: уже обновлено"),
            vm.queue.items.take(3).map(::bulkItemStatus),
        )
    }

    @Test fun aQueueSurvivesTheAppsRestartAndMovesOn() {
        host.install(EFIR, 1)
        host.install(KADR, 3)
        // The first model starts the queue and Efir's session; clearing its store ends that model
        // before any status from Android can reach it.
        val (before, first) = model()
        first.awaitCatalog()
        first.startUpdateAll(host.context)
        SystemInstall()
        await { first.item(EFIR).status == WAITING_INSTALLATION }
        val batchId = first.queue.batchId
        before.clear()
        // Android finishes the install while the store is gone; its status never comes.
        host.install(EFIR, 2)

        val (_, second) = model()
        // The second model finds the same batch, by id, from stored state.
        await { second.state.value.bulkQueue?.batchId == batchId }
        second.awaitCatalog()
        second.onBulkForeground(host.context, true)
        // On foreground the queue finds Efir installed at its target, marks it done and starts
        // Kadr, and the batch is still RUNNING.
        await { second.item(EFIR).status == SUCCEEDED && second.item(KADR).status == WAITING_INSTALLATION }
        assertEquals(StoreUpdateBatchState.RUNNING, second.queue.state)
    }
}
