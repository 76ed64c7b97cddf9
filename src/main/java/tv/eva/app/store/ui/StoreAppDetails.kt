package tv.eva.app.store.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import tv.eva.app.EvaAppearanceRuntime
import tv.eva.app.store.model.StoreApp
import tv.eva.app.store.model.StoreAppAction
import tv.eva.app.store.model.StoreDownloadPhase
import tv.eva.app.store.model.StoreReleaseType

/**
 * One app's card. The action follows the app's StoreAppState, or this app's running download.
 */
@Composable
internal fun StoreAppDetails(app: StoreApp, state: StoreUiState, vm: StoreViewModel) {
    BackHandler { vm.selectApp(null) }
    val context = LocalContext.current
    val appState = state.appStates[app.id]
    val download = state.downloadState.takeIf { it.appId == app.id }
    val busy = download != null && download.phase in listOf(StoreDownloadPhase.PREPARING, StoreDownloadPhase.DOWNLOADING, StoreDownloadPhase.VERIFYING)
    val install = { vm.installOrUpdate(context, app) }
    // A running download keeps the button enabled, so focus stays on it, and ignores presses.
    val (actionText, onAction) = when {
        download?.phase == StoreDownloadPhase.PREPARING -> "Подготовка" to {}
        download?.phase == StoreDownloadPhase.DOWNLOADING -> "Загрузка ${(download.progress * 100).toInt()}%" to {}
        download?.phase == StoreDownloadPhase.VERIFYING -> "Проверка APK" to {}
        download?.phase == StoreDownloadPhase.ERROR -> "Повторить" to install
        else -> when (appState?.action) {
            StoreAppAction.UPDATE -> "Обновить" to install
            StoreAppAction.INSTALLED, StoreAppAction.LOCAL_NEWER ->
                if (appState.canOpen) "Открыть" to { vm.openApp(context, app) } else "Установлено" to null
            StoreAppAction.INCOMPATIBLE -> appState.incompatibilityReason.ifBlank { "Несовместимо с устройством" } to null
            StoreAppAction.INSTALL -> "Установить" to install
            null -> "Установить" to null
        }
    }
    val actionFocus = remember { FocusRequester() }
    LaunchedEffect(app.id) { focusOnOpen(actionFocus) }
    Surface(modifier = Modifier.fillMaxSize(), color = EvaAppearanceRuntime.colors.background) {
        BoxWithConstraints(Modifier.fillMaxSize()) {
            val fontScale = LocalDensity.current.fontScale.coerceIn(0.85f, 2f)
            val logicalWidth = maxWidth / fontScale.coerceAtLeast(1f)
            val compact = maxHeight < 620.dp || logicalWidth < 760.dp
            val textSize = if (compact) 12.sp else 14.sp
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(if (compact) 16.dp else 28.dp),
                verticalArrangement = Arrangement.spacedBy(if (compact) 8.dp else 12.dp),
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(if (compact) 12.dp else 20.dp)) {
                    AsyncImage(
                        model = app.iconUrl ?: app.bannerUrl,
                        contentDescription = null,
                        imageLoader = StoreImageLoader.get(context),
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.size(if (compact) 72.dp else 112.dp).clip(RoundedCornerShape(14.dp)),
                    )
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text(app.name, Modifier.weight(1f, fill = false), color = Color.White, fontSize = if (compact) 22.sp else 30.sp, fontWeight = FontWeight.Bold)
                            if (app.releaseType == StoreReleaseType.MOD) {
                                StoreModBadge()
                            } else {
                                StoreReleaseTypeIcon(app.releaseType, Modifier.size(18.dp), EvaAppearanceRuntime.colors.accent)
                            }
                            if (app.developerManaged) StoreDeveloperBadge()
                        }
                        Text(app.developerName, color = EvaAppearanceRuntime.colors.textSecondary, fontSize = textSize)
                        StoreCategoryLine(app.category, app.categoryTitle, textSize, EvaAppearanceRuntime.colors.textSecondary)
                        Text(
                            "${app.version.name} · ${formatStoreStorageSize(app.version.sizeBytes)}",
                            color = EvaAppearanceRuntime.colors.textMuted,
                            fontSize = textSize,
                        )
                        StoreAppCounters(app, compact = compact)
                    }
                    if (!app.qrImageUrl.isNullOrBlank()) StoreQrCard(app, compact)
                }
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    itemVerticalAlignment = Alignment.CenterVertically,
                ) {
                    StoreDetailsButton(
                        text = actionText,
                        compact = compact,
                        action = appState?.action,
                        enabled = onAction != null,
                        modifier = Modifier.focusRequester(actionFocus).testTag("store-app-action"),
                        onClick = { onAction?.invoke() },
                    )
                    if (download != null && state.installPermissionRequired) {
                        StoreDetailsButton("Разрешить установку", compact, accent = true) { vm.openInstallPermissionSettings(context) }
                    }
                    // The installer asks for storage again when the install runs again.
                    if (download != null && state.storagePermissionRequired) {
                        StoreDetailsButton("Разрешить доступ", compact, accent = true, onClick = install)
                    }
                    val iconColor = EvaAppearanceRuntime.colors.accent
                    StoreIconToggle("store-app-favorite", "Избранное", { vm.toggleFavorite(app) }) { modifier ->
                        StoreFavoriteIcon(app.packageName in state.favoritePackages, modifier, iconColor)
                    }
                    StoreIconToggle("store-app-notifications", "Уведомления", { vm.toggleAppNotifications(app) }) { modifier ->
                        StoreNotificationIcon(state.appNotificationPrefs[app.packageName] ?: true, modifier, iconColor)
                    }
                }
                if (busy) {
                    LinearProgressIndicator(
                        progress = { download.progress },
                        modifier = Modifier.fillMaxWidth().height(4.dp),
                        color = EvaAppearanceRuntime.colors.accent,
                        trackColor = EvaAppearanceRuntime.colors.progressTrack,
                    )
                }
                download?.message?.takeIf { it.isNotBlank() }?.let {
                    Text(it, Modifier.testTag("store-app-message"), color = EvaAppearanceRuntime.colors.textSecondary, fontSize = textSize)
                }
                StoreRatingRow(
                    app = app,
                    myRating = state.myRating,
                    saving = state.ratingSaving,
                    message = state.engagementMessage,
                    onRate = { vm.rate(app, it) },
                    allowed = state.ratingAllowed,
                    eligibilityMessage = state.ratingEligibilityMessage,
                )
                Text(app.description, color = EvaAppearanceRuntime.colors.textPrimary, fontSize = if (compact) 13.sp else 16.sp)
                StoreDetailsButton("Назад", compact) { vm.selectApp(null) }
            }
        }
    }
}

/**
 * A square focusable button around one drawn icon, with the store focus look.
 */
@Composable
private fun StoreIconToggle(tag: String, description: String, onClick: () -> Unit, icon: @Composable (Modifier) -> Unit) {
    val focused = remember { mutableStateOf(false) }
    val motion = rememberStoreFocusMotion(focused.value)
    Button(
        onClick = onClick,
        modifier = Modifier
            .size(44.dp)
            .storeFocusLayer(motion, 10.dp)
            .onFocusChanged { focused.value = it.isFocused }
            .testTag(tag)
            .semantics { contentDescription = description },
        shape = RoundedCornerShape(10.dp),
        colors = ButtonDefaults.buttonColors(containerColor = motion.tint(EvaAppearanceRuntime.colors.surface)),
        border = motion.border(),
        contentPadding = PaddingValues(10.dp),
    ) { icon(Modifier.size(24.dp)) }
}
