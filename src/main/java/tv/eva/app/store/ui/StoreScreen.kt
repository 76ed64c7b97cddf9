/*
 * Shows the store by collecting the view model's state and choosing one full-screen branch per
 * composition: the idea form, developer info, sort menu, settings, an app card or the catalog,
 * with the first matching flag winning. A lifecycle observer reports resume and stop to the view
 * model, which uses them to track whether the screen is in the foreground. Catalog scroll states
 * and focus requesters sit in one remembered StoreCatalogNav, so they are kept while a card or
 * sub-screen covers the catalog. Two saveable values record which card key or top icon opened the
 * covering screen. The catalog requests focus on that target and then clears it through callbacks.
 */
package tv.eva.app.store.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import tv.eva.app.EvaAppearanceRuntime
import tv.eva.app.store.model.StoreApp
import tv.eva.app.store.model.StoreSortMode

/**
 * The store: catalog, an app's card, or one of the sub-screens the state's flags open. Focus
 * returns to the card or top icon that opened what is closed.
 */
@Composable
internal fun StoreScreen(vm: StoreViewModel, onClose: () -> Unit) {
    // Every new StoreUiState from the flow recomposes the screen, so all branches below read one
    // snapshot.
    val state by vm.state.collectAsState()
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the owner and the view model, so a change of either disposes this effect and
    // registers a fresh observer. The block's last expression has to be the dispose result that
    // the effect returns.
    DisposableEffect(lifecycleOwner, vm) {
        // Only ON_RESUME and ON_STOP are acted on, so a paused but still visible screen keeps
        // counting as foreground until it is stopped.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) vm.onBulkForeground(context, true)
            if (event == Lifecycle.Event.ON_STOP) vm.onBulkForeground(context, false)
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        StoreScreenDisposableEffect(lifecycleOwner, observer, vm, context)
    }
    // Plain remember, so these states outlive branch switches inside StoreScreen. They are created
    // anew when StoreScreen leaves composition or the activity is recreated.
    val nav = remember { StoreCatalogNav() }
    // Key of the catalog card that opened the app card, saved across recreation; null means there
    // is nothing to restore.
    var returnFocusKey by rememberSaveable { mutableStateOf<String?>(null) }
    // Starts at SEARCH, so the first catalog shown puts focus on the Search button. It becomes
    // null once that request has been made.
    var returnTopIcon by rememberSaveable { mutableStateOf<StoreTopIcon?>(StoreTopIcon.SEARCH) }
    val selectedApp = state.selectedApp
    // Several flags can be true at once, so order decides. The screens that settings opens (sort,
    // developer info, idea) come first, and closing one of them falls back to settings while
    // settingsVisible is still true.
    when {
        state.ideaVisible -> StoreIdeaScreen(state.idea, vm::updateIdeaText, vm::submitIdea) { vm.setIdeaVisible(false) }
        state.developerInfoVisible -> StoreDeveloperInfoScreen { vm.setDeveloperInfoVisible(false) }
        state.sortMenuVisible -> StoreSortScreen(state.sortMode, vm::setSortMode) {
            vm.setSortMenuVisible(false)
            // Marks SORT for focus once the catalog shows again. If the menu was opened from
            // settings, the settings branch shows instead and the value waits; closing settings
            // then replaces it with SETTINGS.
            returnTopIcon = StoreTopIcon.SORT
        }
        state.settingsVisible -> StoreSettingsScreen(
            globalNotificationsEnabled = state.globalNotificationsEnabled,
            automaticChecksEnabled = state.automaticChecksEnabled,
            interfaceSoundsEnabled = state.interfaceSoundsEnabled,
            sortMode = state.sortMode,
            onGlobalNotificationsChange = vm::setGlobalNotifications,
            onAutomaticChecksChange = vm::setAutomaticChecks,
            onInterfaceSoundsChange = vm::setInterfaceSounds,
            onSortClick = { vm.setSortMenuVisible(true) },
            onDeveloperInfoClick = { vm.setDeveloperInfoVisible(true) },
            onIdeaClick = { vm.setIdeaVisible(true) },
            onCleanupApks = { vm.cleanupApks() },
            onBack = {
                vm.setSettingsVisible(false)
                returnTopIcon = StoreTopIcon.SETTINGS
            },
        )
        // selectedApp is held in a local so the smart cast to non-null holds for this call.
        selectedApp != null -> StoreAppDetails(selectedApp, state, vm)
        else -> StoreCatalog(
            state = state,
            vm = vm,
            nav = nav,
            returnFocusKey = returnFocusKey,
            returnTopIcon = returnTopIcon,
            onTopIconFocused = { returnTopIcon = null },
            onFocusRestored = { key -> if (returnFocusKey == key) returnFocusKey = null },
            onAppClick = { app, key ->
                returnFocusKey = key
                vm.selectApp(app.id)
            },
            onClose = onClose,
        )
    }
}

/**
 * Scroll positions and focus requesters kept while a card or sub-screen covers the catalog.
 */
private class StoreCatalogNav {
    /**
     * Created once per StoreCatalogNav and handed to the grid and rows, which keep their scroll
     * positions in them.
     */
    val grid = LazyGridState()
    val categories = LazyListState()
    val featured = LazyListState()
    val popular = LazyListState()
    val recent = LazyListState()
    /**
     * One requester for the whole recent row, which has no per-card requesters.
     */
    val recentFocus = FocusRequester()
    val searchFocus = FocusRequester()
    /**
     * One requester per StoreTopIcon entry, so getValue finds one for every icon.
     */
    val topFocus = StoreTopIcon.entries.associateWith { FocusRequester() }
}

/**
 * Lays out the catalog as one LazyVerticalGrid: full-width lines for the header, search,
 * categories, update-all panel, status and the three app rows, then one cell per visible app. It
 * also performs the focus restores that StoreScreen asks for and reports back through
 * onTopIconFocused and onFocusRestored.
 */
@Composable
private fun StoreCatalog(
    state: StoreUiState,
    vm: StoreViewModel,
    nav: StoreCatalogNav,
    returnFocusKey: String?,
    returnTopIcon: StoreTopIcon?,
    onTopIconFocused: () -> Unit,
    onFocusRestored: (String) -> Unit,
    onAppClick: (StoreApp, String) -> Unit,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    // The initial value is recomputed from the query whenever the catalog enters composition
    // again, for example after a card closes. A search in progress therefore reopens with its
    // field.
    var searchOpen by rememberSaveable { mutableStateOf(state.searchQuery.isNotBlank()) }
    // Runs each time searchOpen changes, and hands the field's requester to focusOnOpen only when
    // search has just opened.
    LaunchedEffect(searchOpen) { if (searchOpen) focusOnOpen(nav.searchFocus) }
    LaunchedEffect(returnTopIcon) {
        if (returnTopIcon != null) {
            // Uses the icon's own requester from nav. Afterwards onTopIconFocused sets the value
            // to null, which relaunches this effect with nothing to do.
            requestTopIconFocusAfterDelay(nav.topFocus.getValue(returnTopIcon))
            onTopIconFocused()
        }
    }
    val apps = state.visibleApps
    // The recent row has no card focus of its own: its restore target gets the row's requester.
    val recent = StorePublicationOrder.sorted(state.apps)
    // This is an index into state.apps, not into the sorted recent list, and it is -1 when
    // returnFocusKey names no recent card. Both are passed to the row item below.
    val recentRestoreIndex = state.apps.indexOfFirst { "recent-${it.id}" == returnFocusKey }
    LaunchedEffect(recentRestoreIndex) {
        // The key is cleared only when focusOnOpen reports success. Otherwise it stays set, and
        // the effect does not run again until the index changes.
        if (recentRestoreIndex >= 0 && focusOnOpen(nav.recentFocus)) onFocusRestored("recent-${state.apps[recentRestoreIndex].id}")
    }
    // The three curated rows show only in the unfiltered view: no updates filter, a blank query
    // and the "all" category.
    val showRows = !state.updatesOnly && state.searchQuery.isBlank() && state.selectedCategory == "all"
    Surface(modifier = Modifier.fillMaxSize(), color = EvaAppearanceRuntime.colors.background) {
        BoxWithConstraints(Modifier.fillMaxSize()) {
            val fontScale = LocalDensity.current.fontScale.coerceIn(0.85f, 2f)
            // Font scale is clamped to 0.85..2, and only scales above 1 narrow the logical width.
            // For example, 1280 dp at scale 2 gives 640 dp, which is under 760 dp, so the layout
            // goes compact; scale 0.85 leaves the width at 1280 dp.
            val logicalWidth = maxWidth / fontScale.coerceAtLeast(1f)
            // A short screen is enough on its own: below 620 dp of height the layout is compact
            // whatever the width.
            val compact = maxHeight < 620.dp || logicalWidth < 760.dp
            // cardWidth is the minimum column width for GridCells.Adaptive, so the column count
            // follows the available width. cardHeight is a plain Float handed to the card items.
            val cardWidth = if (compact) 220.dp else 280.dp
            val cardHeight = if (compact) 76f else 88f
            val textSize = if (compact) 12.sp else 14.sp
            LazyVerticalGrid(
                columns = GridCells.Adaptive(cardWidth),
                state = nav.grid,
                modifier = Modifier.fillMaxSize().testTag("store-catalog"),
                contentPadding = PaddingValues(if (compact) 16.dp else 28.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalArrangement = Arrangement.spacedBy(if (compact) 8.dp else 12.dp),
            ) {
                // Every full-width section goes through line with a fixed String key, so these
                // keys never collide with the Long app ids that key the grid cells below.
                line("top") {
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        itemVerticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The weighted title takes the free space on its line and pushes the
                        // buttons to the end; when they don't fit, FlowRow wraps them.
                        Text("Eva Store", Modifier.weight(1f), color = Color.White, fontSize = if (compact) 25.sp else 32.sp, fontWeight = FontWeight.Bold)
                        // Buttons follow the enum's declaration order. Both whens are exhaustive
                        // over StoreTopIcon, so a new entry needs a label and an action here.
                        StoreTopIcon.entries.forEach { icon ->
                            StoreDetailsButton(
                                text = when (icon) {
                                    StoreTopIcon.SEARCH -> "Поиск"
                                    StoreTopIcon.UPDATES -> "Обновления · ${state.updateCount}"
                                    StoreTopIcon.SORT -> "Сортировка"
                                    StoreTopIcon.SETTINGS -> "Настройки"
                                    StoreTopIcon.CLOSE -> "Закрыть"
                                },
                                compact = compact,
                                selected = (icon == StoreTopIcon.SEARCH && searchOpen) || (icon == StoreTopIcon.UPDATES && state.updatesOnly),
                                modifier = Modifier.focusRequester(nav.topFocus.getValue(icon)),
                            ) {
                                when (icon) {
                                    StoreTopIcon.SEARCH -> {
                                        // Closing the field drops the query with it.
                                        if (searchOpen) vm.setSearchQuery("")
                                        searchOpen = !searchOpen
                                    }
                                    // Toggles the updates filter from the current state; the
                                    // curated rows hide while it is on.
                                    StoreTopIcon.UPDATES -> vm.setUpdatesOnly(!state.updatesOnly)
                                    StoreTopIcon.SORT -> vm.setSortMenuVisible(true)
                                    StoreTopIcon.SETTINGS -> vm.setSettingsVisible(true)
                                    StoreTopIcon.CLOSE -> onClose()
                                }
                            }
                        }
                    }
                }
                // The field is a grid line only while search is open. Closing it through the icon
                // also clears the query.
                if (searchOpen) line("search") {
                    OutlinedTextField(
                        value = state.searchQuery,
                        onValueChange = vm::setSearchQuery,
                        modifier = Modifier.fillMaxWidth().focusRequester(nav.searchFocus).testTag("store-search-input"),
                        label = { Text("Поиск") },
                        singleLine = true,
                        colors = storeTextFieldColors(),
                    )
                }
                line("categories") {
                    val categories = state.categories
                    // Picking a category first turns the updates filter off, so that filter does
                    // not stay on over the new category.
                    val chip = CategoryItemContent(categories, state) { id ->
                        if (state.updatesOnly) vm.setUpdatesOnly(false)
                        vm.selectCategory(id)
                    }
                    LazyRow(state = nav.categories, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Chips are keyed by category id, so the row keeps its items and scroll
                        // position when the list changes.
                        items(categories.size, key = { categories[it].id }) { chip.invoke(this, it) }
                    }
                }
                // The update-all panel always has a line. Its callbacks go straight to the view
                // model's queue commands, with the context passed when starting and resuming.
                line("bulk") {
                    StoreBulkUpdatePanel(
                        state = state,
                        compact = compact,
                        onStart = { vm.startUpdateAll(context) },
                        onPause = vm::pauseUpdateAll,
                        onResume = { vm.resumeUpdateAll(context) },
                        onPermission = { vm.openInstallPermissionSettings(context) },
                        onDismiss = vm::dismissCompletedUpdates,
                        onCancelPausedInstall = vm::cancelPausedInstall,
                    )
                }
                // Priority is loading, then error, then stale cache; an empty result removes the
                // status line entirely.
                val status = when {
                    state.loading -> "Загрузка..."
                    state.error.isNotBlank() -> state.error
                    state.stale -> "Показан сохраненный каталог."
                    else -> ""
                }
                if (status.isNotBlank()) line("status") {
                    Text(status, Modifier.testTag("store-status"), color = EvaAppearanceRuntime.colors.textSecondary, fontSize = textSize)
                }
                val featured = state.featured
                // Featured cards are wider than the rest (240 or 320 dp) and show only in the
                // unfiltered view when there is something to show.
                if (showRows && featured.isNotEmpty()) line("featured") {
                    val item = FeaturedItem(featured, state, if (compact) 240.dp else 320.dp, compact, returnFocusKey, onFocusRestored, onAppClick)
                    LazyRow(state = nav.featured, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        items(
                            count = featured.size,
                            key = FeaturedItemKey({ it.id }, featured),
                            contentType = FeaturedContentType(FeaturedNoContentType, featured),
                        ) { item(this, it) }
                    }
                }
                val popular = state.popular
                if (showRows && popular.isNotEmpty()) line("popular") {
                    val item = PopularItem(popular, state, cardWidth, cardHeight, returnFocusKey, onFocusRestored, onAppClick)
                    StoreRow("Популярное", textSize) {
                        LazyRow(state = nav.popular, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            items(
                                count = popular.size,
                                key = PopularItemKey({ it.app.id }, popular),
                                contentType = PopularContentType(PopularNoContentType, popular),
                            ) { item(this, it) }
                        }
                    }
                }
                // Unlike featured and popular, the recent row is built from every catalog app
                // ordered by publication. It also gets the restore index, state.apps and the row
                // requester for focus restore.
                if (showRows && recent.isNotEmpty()) line("recent") {
                    val item = StoreRecentRowItem(recent, recentRestoreIndex, state.apps, state.appStates, nav.recentFocus, cardWidth, cardHeight, onAppClick)
                    StoreRow(StoreSortMode.RECENT.title, textSize) {
                        LazyRow(state = nav.recent, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            items(
                                count = recent.size,
                                key = StoreRecentRowKeyAt({ it.id }, recent),
                                contentType = StoreRecentRowContentTypeAt(StoreRecentRowNoContentType, recent),
                            ) { item(this, it) }
                        }
                    }
                }
                // Regular cells use the filtered visibleApps and take one column each. Keying by
                // app id keeps focus and position on the same app when filters reorder the list.
                items(apps.size, key = { apps[it].id }) {
                    StoreCatalogGridItem(apps[it], state, cardHeight, returnFocusKey, onFocusRestored, onAppClick)
                }
            }
        }
    }
}

/**
 * Spans maxLineSpan so a section takes a whole row, whatever number of columns Adaptive chose.
 */
private fun LazyGridScope.line(key: String, content: @Composable () -> Unit) =
    item(key = key, span = { GridItemSpan(maxLineSpan) }) { content() }

/**
 * Puts a section title above the row content, with 6 dp between them.
 */
@Composable
private fun StoreRow(title: String, fontSize: TextUnit, content: @Composable () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(title, color = Color.White, fontSize = fontSize, fontWeight = FontWeight.SemiBold)
        content()
    }
}
