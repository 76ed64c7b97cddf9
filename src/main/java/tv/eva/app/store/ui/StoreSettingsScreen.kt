/*
 * Renders three full-screen store pages: the settings list, the sort-mode picker and a static
 * developer-info card. Each page registers a system back handler and picks compact or regular
 * sizing from the space it gets. The settings screen does not own the toggles, sort mode or
 * navigation. Each row only reports a click or a flipped value to the caller, which must recompose
 * the screen with new values. The one state it keeps itself is the downloaded-APK cleanup: it
 * loads the retained size on entry, runs the caller's suspend cleanup on click, posts a status
 * line and re-reads the size.
 */
package tv.eva.app.store.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import tv.eva.app.EvaAppearanceRuntime
import tv.eva.app.EvaStorageCleanup
import tv.eva.app.store.model.StoreSortMode

/**
 * Each toggle row passes the negation of the flag it was given, so a row changes only after the
 * caller recomposes with the new value. onCleanupApks is called from this screen's coroutine
 * scope, so it runs inside composition-bound work and must report its outcome through
 * EvaStorageCleanup.Result.
 */
@Composable
internal fun StoreSettingsScreen(
    globalNotificationsEnabled: Boolean,
    automaticChecksEnabled: Boolean,
    interfaceSoundsEnabled: Boolean,
    sortMode: StoreSortMode,
    onGlobalNotificationsChange: (Boolean) -> Unit,
    onAutomaticChecksChange: (Boolean) -> Unit,
    onInterfaceSoundsChange: (Boolean) -> Unit,
    onSortClick: () -> Unit,
    onDeveloperInfoClick: () -> Unit,
    onIdeaClick: () -> Unit,
    onCleanupApks: suspend () -> EvaStorageCleanup.Result,
    onBack: () -> Unit
) {
    // While this screen is composed, the system back key goes to onBack, the same action as the
    // Back button at the bottom.
    BackHandler(onBack = onBack)
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = EvaAppearanceRuntime.colors.background
    ) {
        BoxWithConstraints(Modifier.fillMaxSize()) {
            val context = LocalContext.current
            val coroutineScope = rememberCoroutineScope()
            // isCleaningStorage blocks a second cleanup while one runs. A null apkStorageBytes
            // means the size has not been read yet. An empty storageStatusMessage hides the status
            // line.
            var isCleaningStorage by remember { mutableStateOf(false) }
            var apkStorageBytes by remember { mutableStateOf<Long?>(null) }
            var storageStatusMessage by remember { mutableStateOf("") }
            // Font scale is clamped to 0.85..2, and only values above 1 shrink the logical width,
            // so a small font scale never widens the layout. Example: maxWidth 1200dp at scale 1.6
            // gives 750dp, which is under 760dp, so the layout is compact even when the height is
            // 700dp.
            val fontScale = LocalDensity.current.fontScale.coerceIn(0.85f, 2f)
            val logicalWidth = maxWidth / fontScale.coerceAtLeast(1f)
            val compact = maxHeight < 620.dp || logicalWidth < 760.dp
            val firstRowFocusRequester = remember { FocusRequester() }
            val scrollState = rememberScrollState()
            // Keyed on Unit, so this runs once each time the screen enters composition. It reads
            // the retained size off the main thread, then moves focus to the first row.
            // runCatching swallows a requestFocus failure, such as the requester not being
            // attached yet.
            LaunchedEffect(Unit) {
                apkStorageBytes = withContext(Dispatchers.IO) {
                    EvaStorageCleanup.retainedBytes(context)
                }
                runCatching { firstRowFocusRequester.requestFocus() }
            }
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(scrollState)
                    .padding(if (compact) 16.dp else 28.dp),
                verticalArrangement = Arrangement.spacedBy(if (compact) 8.dp else 12.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    "Настройки Eva Store",
                    color = Color.White,
                    fontSize = if (compact) 25.sp else 32.sp,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    "Автоматической установки APK нет. Eva Store только проверяет наличие новых версий.",
                    color = EvaAppearanceRuntime.colors.textSecondary,
                    fontSize = if (compact) 11.sp else 14.sp
                )
                Spacer(Modifier.height(if (compact) 8.dp else 12.dp))
                // Only this row carries the focus requester, so the initial D-pad focus lands on
                // the first setting.
                StoreSettingRow(
                    title = "Уведомления об обновлениях",
                    value = if (globalNotificationsEnabled) "Вкл" else "Выкл",
                    modifier = Modifier.focusRequester(firstRowFocusRequester),
                    compact = compact
                ) { onGlobalNotificationsChange(!globalNotificationsEnabled) }
                StoreSettingRow(
                    title = "Автоматическая проверка",
                    value = if (automaticChecksEnabled) "Вкл" else "Выкл",
                    compact = compact
                ) { onAutomaticChecksChange(!automaticChecksEnabled) }
                // The label comes from sortMode.title. The click only asks the caller to open the
                // sort picker; the mode is not changed here.
                StoreSettingRow("Сортировка по умолчанию", sortMode.title, compact = compact, onClick = onSortClick)
                StoreSettingRow(
                    title = "Звук переключения кнопок",
                    value = if (interfaceSoundsEnabled) "Вкл" else "Выкл",
                    compact = compact
                ) { onInterfaceSoundsChange(!interfaceSoundsEnabled) }
                StoreSettingRow(
                    title = "Предложить идею",
                    value = "Открыть",
                    compact = compact,
                    onClick = onIdeaClick
                )
                StoreSettingRow(
                    title = "Для разработчиков приложений",
                    value = "Открыть",
                    compact = compact,
                    onClick = onDeveloperInfoClick
                )
                // Label order matters: the in-progress text wins, then the placeholder while the
                // size is unknown, then the formatted size. The elvis fallback below only
                // satisfies the nullable type, because the null case is taken by the branch before
                // it.
                StoreSettingRow(
                    title = "Очистить загруженные APK",
                    value = when {
                        isCleaningStorage -> "Очистка..."
                        apkStorageBytes == null -> "..."
                        else -> formatStoreStorageSize(apkStorageBytes ?: 0L)
                    },
                    compact = compact
                ) {
                    // The early return stops a repeated click from starting a parallel cleanup.
                    // Clearing the message removes the previous result while the new one runs.
                    if (isCleaningStorage) return@StoreSettingRow
                    isCleaningStorage = true
                    storageStatusMessage = ""
                    // The coroutine belongs to this composition's scope, so it is cancelled if the
                    // screen leaves composition before cleanup finishes.
                    coroutineScope.launch {
                        val result = onCleanupApks()
                        // A negative freedBytes is clamped to zero and handled as nothing freed.
                        // Example: freedBytes 5_242_880 produces a message with 5.0 MB.
                        val clearedBytes = result.freedBytes.coerceAtLeast(0L)
                        if (clearedBytes > 0L) {
                            storageStatusMessage = "Освобождено ${formatStoreStorageSize(clearedBytes)}."
                        } else {
                            // When nothing was freed, a positive afterBytes means some APKs
                            // were left on disk. Zero means there was nothing to delete.
                            storageStatusMessage = when {
                                result.afterBytes > 0L -> "Часть APK сейчас используется и будет удалена позже."
                                else -> "Загруженные APK уже удалены."
                            }
                        }
                        // The size is re-read from storage rather than taken from
                        // result.afterBytes. The busy flag is cleared only afterwards, so the
                        // label goes straight from the in-progress text to the new size.
                        apkStorageBytes = withContext(Dispatchers.IO) {
                            EvaStorageCleanup.retainedBytes(context)
                        }
                        isCleaningStorage = false
                    }
                }
                // The status line takes space only after a cleanup has produced a message.
                if (storageStatusMessage.isNotBlank()) {
                    Text(storageStatusMessage, color = EvaAppearanceRuntime.colors.textSecondary, fontSize = if (compact) 11.sp else 13.sp)
                }
                Spacer(Modifier.height(if (compact) 14.dp else 22.dp))
                // The on-screen Back button calls the same onBack as the system back key.
                StoreDetailsButton("Назад", compact) { onBack() }
            }
        }
    }
}

/**
 * Draws a full-width button with the title on the left and the value on the right. The row tracks
 * its own focus to drive the focus motion, the focus sound and the value colour.
 */
@Composable
private fun StoreSettingRow(
    title: String,
    value: String,
    modifier: Modifier = Modifier,
    compact: Boolean,
    onClick: () -> Unit
) {
    // Focus is kept as state so that the focus motion and the value colour recompose when it
    // changes.
    val focused = remember { mutableStateOf(false) }
    val focus = rememberStoreFocusMotion(focused.value)
    val view = LocalView.current
    // The clamp to 1..1.7 lets the font scale only raise the minimum height. Example: compact at
    // scale 1.3 gives 56dp × 1.3 = 72.8dp, while scale 0.9 stays at 56dp.
    val storeSurfaceScale = LocalDensity.current.fontScale.coerceIn(1f, 1.7f)
    Button(
        onClick = onClick,
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = (if (compact) 56.dp else 62.dp) * storeSurfaceScale)
            .storeFocusLayer(focus, 10.dp, growth = 0.01f)
            .onFocusChanged {
                // The sound plays only on an unfocused-to-focused transition. The check must read
                // focused.value before it is updated below; otherwise the condition could never be
                // true.
                if (it.isFocused && !focused.value) StoreInteractionSound.playFocus(view)
                focused.value = it.isFocused
            },
        shape = RoundedCornerShape(10.dp),
        colors = ButtonDefaults.buttonColors(containerColor = focus.tint(EvaAppearanceRuntime.colors.surface)),
        border = focus.border(), contentPadding = PaddingValues(horizontal = 16.dp)
    ) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the title all remaining width so the value stays at the right edge.
            // Long titles wrap to at most two lines.
            Text(title, modifier = Modifier.weight(1f), color = Color.White, fontSize = if (compact) 12.sp else 14.sp, lineHeight = if (compact) 16.sp else 19.sp, maxLines = 2)
            Text(
                value,
                color = if (focused.value) Color.White else EvaAppearanceRuntime.colors.accent,
                fontSize = if (compact) 12.sp else 14.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}

/**
 * Uses binary units: 1 MB is 1_048_576 bytes and 1 KB is 1024 bytes. Zero or negative input gives
 * the zero label. Examples: 1_572_864 gives 1.5 MB, 157_286_400 gives 150 MB and 512_000 gives 500
 * KB. Values under 512 bytes round to 0 KB. format uses the default locale, so the decimal
 * separator follows the device.
 */
internal fun formatStoreStorageSize(bytes: Long): String {
    if (bytes <= 0L) return "0 Б"
    val mb = bytes / 1_048_576.0
    return if (mb >= 1.0) {
        if (mb >= 100.0) "%.0f МБ".format(mb) else "%.1f МБ".format(mb)
    } else {
        "%.0f КБ".format(bytes / 1024.0)
    }
}

/**
 * Shows one row per StoreSortMode entry in declaration order. A click only reports the option
 * through onSelect; the highlighted row changes when the caller passes a new selected value.
 */
@Composable
fun StoreSortScreen(selected: StoreSortMode, onSelect: (StoreSortMode) -> Unit, onBack: () -> Unit) {
    BackHandler(onBack = onBack)
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = EvaAppearanceRuntime.colors.background
    ) {
        BoxWithConstraints(Modifier.fillMaxSize()) {
            val fontScale = LocalDensity.current.fontScale.coerceIn(0.85f, 2f)
            val logicalWidth = maxWidth / fontScale.coerceAtLeast(1f)
            val compact = maxHeight < 620.dp || logicalWidth < 760.dp
            val selectedOptionFocusRequester = remember { FocusRequester() }
            val scrollState = rememberScrollState()
            // Keyed on selected, so each new selection from the caller re-runs this effect and
            // moves focus to that row. runCatching swallows a failure if no row holds the
            // requester.
            LaunchedEffect(selected) { runCatching { selectedOptionFocusRequester.requestFocus() } }
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(scrollState)
                    .padding(if (compact) 16.dp else 28.dp),
                verticalArrangement = Arrangement.spacedBy(if (compact) 7.dp else 10.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    "Сортировка",
                    color = Color.White,
                    fontSize = if (compact) 25.sp else 32.sp,
                    fontWeight = FontWeight.Bold
                )
                Spacer(Modifier.height(8.dp))
                // Only the row matching selected receives the focus requester, so the requester is
                // attached to at most one row.
                StoreSortMode.entries.forEach { option ->
                    StoreSortRow(
                        mode = option,
                        selected = option == selected,
                        modifier = if (option == selected) Modifier.focusRequester(selectedOptionFocusRequester) else Modifier,
                        compact = compact
                    ) { onSelect(option) }
                }
                Spacer(Modifier.height(if (compact) 14.dp else 22.dp))
                StoreDetailsButton("Назад", compact) { onBack() }
            }
        }
    }
}

/**
 * The selected row gets the selected tint and a 1dp accent idle border. Other rows pass a
 * zero-width transparent idle border. Focus motion then layers its focused look on top through
 * tint and border.
 */
@Composable
private fun StoreSortRow(
    mode: StoreSortMode,
    selected: Boolean,
    modifier: Modifier,
    compact: Boolean,
    onClick: () -> Unit
) {
    val focused = remember { mutableStateOf(false) }
    val focus = rememberStoreFocusMotion(focused.value)
    val view = LocalView.current
    val storeSurfaceScale = LocalDensity.current.fontScale.coerceIn(1f, 1.7f)
    Button(
        onClick = onClick,
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = (if (compact) 52.dp else 58.dp) * storeSurfaceScale)
            .storeFocusLayer(focus, 10.dp, growth = 0.01f)
            .onFocusChanged {
                // The order here is the same as in StoreSettingRow: check the old focus value
                // before storing the new one, so the sound fires once per focus gain.
                if (it.isFocused && !focused.value) StoreInteractionSound.playFocus(view)
                focused.value = it.isFocused
            },
        shape = RoundedCornerShape(10.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = focus.tint(
                if (selected) EvaAppearanceRuntime.colors.selected else EvaAppearanceRuntime.colors.surface
            )
        ),
        border = focus.border(idleWidth = if (selected) 1.dp else 0.dp, idleColor = if (selected) EvaAppearanceRuntime.colors.accent else Color.Transparent)
    ) {
        // Button content runs in a RowScope, so weight(1f) pushes the marker to the right edge.
        // The marker is drawn only on the selected row.
        Text(mode.title, modifier = Modifier.weight(1f), color = Color.White, fontSize = if (compact) 12.sp else 14.sp, maxLines = 2)
        if (selected) Text(
            "Выбрано",
            color = if (focused.value) Color.White else EvaAppearanceRuntime.colors.accent,
            fontSize = if (compact) 10.sp else 12.sp
        )
    }
}

/**
 * Shows static text only, with no focusable rows besides the Back button.
 */
@Composable
fun StoreDeveloperInfoScreen(onBack: () -> Unit) {
    BackHandler(onBack = onBack)
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = EvaAppearanceRuntime.colors.background
    ) {
        BoxWithConstraints(Modifier.fillMaxSize()) {
            // Unlike the other two screens, compact here depends only on height, not on width or
            // font scale.
            val compact = maxHeight < 620.dp
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(if (compact) 18.dp else 32.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    "Для разработчиков приложений",
                    color = Color.White,
                    fontSize = if (compact) 25.sp else 32.sp,
                    fontWeight = FontWeight.Bold
                )
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp),
                    color = EvaAppearanceRuntime.colors.surface
                ) {
                    Column(
                        modifier = Modifier.padding(if (compact) 18.dp else 24.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text(
                            "Добро пожаловать в Eva Store!",
                            color = EvaAppearanceRuntime.colors.accent,
                            fontSize = if (compact) 18.sp else 23.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                        Text(
                            "Мы открыты к сотрудничеству с разработчиками приложений для Android TV и ТВ-приставок. Поможем разместить приложение, оформить карточку, выпускать обновления и знакомить пользователей с вашим продуктом.",
                            color = EvaAppearanceRuntime.colors.textPrimary,
                            fontSize = if (compact) 13.sp else 16.sp,
                            lineHeight = if (compact) 19.sp else 23.sp
                        )
                        Text(
                            "Связь в Telegram: @contact_example",
                            color = EvaAppearanceRuntime.colors.accent,
                            fontSize = if (compact) 15.sp else 18.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
                // The on-screen Back button calls the same onBack as the system back handler
                // registered above.
                StoreDetailsButton("Назад", compact) { onBack() }
            }
        }
    }
}
