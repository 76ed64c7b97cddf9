package tv.eva.app.store.ui

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import tv.eva.app.MainActivity
import tv.eva.app.RealSigningInfoShadow
import tv.eva.app.ShadowMemoryMappedFileDataSource
import tv.eva.app.StoreTestHost
import tv.eva.app.store.api.StoreApi
import tv.eva.app.store.model.StoreApp
import tv.eva.app.store.model.StoreAppAction
import tv.eva.app.store.model.StoreAppState
import tv.eva.app.store.model.StoreCategory
import tv.eva.app.store.model.StorePopularApp
import tv.eva.app.store.model.StoreReleaseType
import tv.eva.app.store.model.StoreSortMode
import tv.eva.app.store.model.StoreVersion
import tv.eva.app.store.repository.StoreRepository
import tv.eva.stubs.StoreStandInServer

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowMemoryMappedFileDataSource::class, RealSigningInfoShadow::class], qualifiers = "w960dp-h540dp-land-television-mdpi")
class StoreBrowseTest {
    @get:Rule(order = 0) val host = StoreTestHost()
    @get:Rule(order = 1) val rule = createEmptyComposeRule()

    /**
     * Matches the category chips by their test tag prefix. The card search excludes chips and
     * their descendants, so a category titled like an app is not counted as a card.
     */
    private val chip = SemanticsMatcher("category chip") {
        it.config.getOrNull(SemanticsProperties.TestTag)?.startsWith("store-category-") == true
    }

    /** App names shown outside the category chips, top to bottom, left to right. */
    private fun cards(): List<String> = StoreStandInServer.releases().map { it.app.getString("name") }.flatMap { name ->
        rule.onAllNodes(hasText(name) and !chip and !hasAnyAncestor(chip), useUnmergedTree = true)
            .fetchSemanticsNodes().map { name to (it.parent ?: it).positionInRoot }
    }.sortedWith(compareBy({ it.second.y }, { it.second.x })).map { it.first }

    /**
     * Text of the first status node with its parts joined, or null when no status is shown. The
     * tests use null to mean the catalog loaded without error.
     */
    private fun status() = rule.onAllNodesWithTag("store-status", useUnmergedTree = true).fetchSemanticsNodes()
        .firstOrNull()?.config?.getOrNull(SemanticsProperties.Text)?.joinToString { it.text }

    /**
     * True when at least one node with this exact text exists, used for waiting rather than
     * asserting.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun start() = ActivityScenario.launch(MainActivity::class.java)

    @Test fun errorWithoutCacheThenCacheOfflineWithCategoryAndSortKeptAcrossRestarts() {
        // With the server down and nothing cached yet, the store shows its load error.
        StoreStandInServer.stop()
        start().use { rule.waitUntil(20_000) { status() == "Не удалось загрузить Eva Store" } }

        StoreStandInServer.start()
        start().use {
            // The load is only complete once the status is gone and both an app and a category are
            // shown.
            rule.waitUntil(20_000) { status() == null && shown("Кадр Плеер") && shown("Фильмы") }
            rule.onNodeWithTag("store-category-movies").performClick()
            rule.onNodeWithText("Сортировка").performClick()
            rule.onNodeWithText(StoreSortMode.NAME_ASC.title).performClick()
            rule.onNodeWithText("Назад").performClick()
            // Only the two movies apps remain, sorted by name.
            rule.waitUntil(5_000) { cards() == listOf("Кинозал Mod", "Эфир ТВ") }
        }

        // Offline: the cached catalog, the chip and the sort chosen before.
        StoreStandInServer.stop()
        start().use {
            // A later launch with the server down still falls back to the cache, shown with the
            // offline status.
            rule.waitUntil(20_000) { status() == "Нет связи. Показан сохраненный каталог." }
            // The movies category and the name sort chosen in the previous launch are restored.
            assertEquals(listOf("Кинозал Mod", "Эфир ТВ"), cards())
        }
    }

    @Test fun updatesOnlyAndSearch() {
        host.install("tv.standin.kadr", 3)
        start().use {
            // kadr installed at version 3 makes one update available, so the chip shows a count of
            // 1.
            rule.waitUntil(20_000) { status() == null && shown("Обновления · 1") }
            rule.onNodeWithText("Обновления · 1").performClick()
            rule.waitUntil(5_000) { cards() == listOf("Кадр Плеер") }
            // A second click turns the updates filter off again, so the search runs over the whole
            // catalog.
            rule.onNodeWithText("Обновления · 1").performClick()
            rule.onNodeWithText("Поиск").performClick()
            // Uppercase input is used to check that search ignores case.
            rule.onNodeWithTag("store-search-input").performTextInput("РАДИО")
            rule.waitUntil(5_000) { cards() == listOf("Волна Радио") }
        }
    }

    @Test fun sortFilterAndCategoryOrderRules() {
        // Only app 3 gets a description, and each app's first category fills both category fields.
        fun app(id: Long, name: String, rank: Int, type: StoreReleaseType, published: String?, vararg categories: String) =
            StoreApp(
                id, "pkg.$id", name, if (id == 3L) "Радио онлайн" else "", categories[0], categories[0], type, "", rank,
                StoreVersion("1", 1, null, null, emptyList(), 1, "0".repeat(64)), null, null, null, published,
                categories = categories.map { StoreCategory(it, it) },
            )
        val apps = listOf(
            app(1, "Banana", 2, StoreReleaseType.ORIGINAL, "2026-01-02T00:00:00Z", "other"),
            app(2, "apple", 0, StoreReleaseType.MOD, "2026-03-01T00:00:00Z", "movies", "iptv"),
            app(3, "cherry", 1, StoreReleaseType.ORIGINAL, null, "other"),
            app(4, "date", 0, StoreReleaseType.MOD, "2026-02-01T00:00:00Z", "iptv"),
        )
        // Only apps 4 and 1 have popularity counts, 9 and 5.
        val state = StoreUiState(apps = apps, popular = listOf(StorePopularApp(apps[3], 9), StorePopularApp(apps[0], 5)))
        fun StoreUiState.ids() = visibleApps.map { it.id }
        // RECENT puts the newest publication first and the app with no date last. The name sorts
        // ignore case, putting apple before Banana. POPULAR puts 4 and 1 first by count. ORIGINALS
        // and MODS each move their release type to the front.
        val expected = mapOf(
            StoreSortMode.RECOMMENDED to listOf(3L, 1, 2, 4),
            StoreSortMode.POPULAR to listOf(4L, 1, 2, 3),
            StoreSortMode.RECENT to listOf(2L, 4, 1, 3),
            StoreSortMode.NAME_ASC to listOf(2L, 1, 3, 4),
            StoreSortMode.NAME_DESC to listOf(4L, 3, 1, 2),
            StoreSortMode.ORIGINALS to listOf(1L, 3, 2, 4),
            StoreSortMode.MODS to listOf(2L, 4, 1, 3),
        )
        assertEquals(expected, StoreSortMode.entries.associateWith { state.copy(sortMode = it).ids() })
        assertEquals(listOf(3L, 1), state.featured.map { it.id })
        // mods filters by release type, since no app lists a category named mods.
        assertEquals(listOf(2L, 4), state.copy(selectedCategory = "mods").ids())
        // favorites matches by package name, not by id.
        assertEquals(listOf(3L), state.copy(selectedCategory = "favorites", favoritePackages = setOf("pkg.3")).ids())
        // App 2 is in iptv through its second category, so every listed category counts, not only
        // the first.
        assertEquals(listOf(2L, 4), state.copy(selectedCategory = "iptv").ids())
        // The query is trimmed and matched without case against app 3's description.
        assertEquals(listOf(3L), state.copy(searchQuery = "  РАДИО ").ids())
        // Package names are searched too, also ignoring case.
        assertEquals(listOf(4L), state.copy(searchQuery = "PKG.4").ids())
        // Updates only: category and search set aside, only apps whose state is UPDATE.
        val states = apps.associate { it.id to StoreAppState(it, null, true, if (it.id == 1L) StoreAppAction.UPDATE else StoreAppAction.INSTALL) }
        assertEquals(listOf(1L), state.copy(updatesOnly = true, appStates = states, selectedCategory = "mods", searchQuery = "zzz").ids())

        // Chips: the fixed roots, then server categories in the preferred order, unknown ones last, each id once.
        val server = MockWebServer().apply { start() }
        // The server repeats vpn_proxy and sends its own all. The chips keep the fixed all title,
        // and the first vpn_proxy title wins.
        server.enqueue(MockResponse().setBody("""{"categories":[{"id":"games","title":"Игры"},{"id":"vpn_proxy","title":"VPN"},
            {"id":"all","title":"Всё"},{"id":"iptv","title":"IPTV"},{"id":"vpn_proxy","title":"VPN 2"}]}"""))
        val categories = StoreRepository(host.context, StoreApi(server.url("/").toString().trimEnd('/'))).loadCategories()
        server.shutdown()
        assertEquals(
            listOf("all" to "Все", "favorites" to "Избранное", "mods" to "Mods", "iptv" to "IPTV", "vpn_proxy" to "VPN", "games" to "Игры"),
            categories.map { it.id to it.title },
        )
    }
}
