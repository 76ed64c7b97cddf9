/*
 * Jetpack Compose UI for the store's bulk-update queue: a panel embedded in the store screen and a
 * dialog that lists every queued item. StoreBulkUpdatePanel reads a StoreUiState snapshot. It
 * shows batch progress, the current item and any queue message, plus buttons that depend on the
 * batch state. Every button only invokes a caller-supplied callback, so the caller advances the
 * queue and feeds back a new state. The panel's only local state is whether the details dialog is
 * open. bulkSummary and bulkItemStatus turn batch and item data into the Russian labels that both
 * the panel and the dialog show.
 */
package tv.eva.app.store.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import tv.eva.app.EvaAppearanceRuntime
import tv.eva.app.store.model.StoreAppAction
import tv.eva.app.store.updates.StoreUpdateBatch
import tv.eva.app.store.updates.StoreUpdateBatchState
import tv.eva.app.store.updates.StoreUpdateItemStatus
import tv.eva.app.store.updates.StoreUpdateQueueItem

/**
 * Renders nothing unless there is a batch, or the screen is in updates-only mode with something to
 * show. Once a batch exists, the panel shows progress for it until the caller clears bulkQueue,
 * usually through onDismiss.
 */
@Composable
fun StoreBulkUpdatePanel(
    state: StoreUiState,
    compact: Boolean,
    onStart: () -> Unit,
    onPause: () -> Unit,
    onResume: () -> Unit,
    onPermission: () -> Unit,
    onDismiss: () -> Unit,
    onCancelPausedInstall: () -> Unit = {},
) {
    val batch = state.bulkQueue
    // Without a batch, the panel appears only in the updates-only view, so other store views never
    // show the "update all" entry point.
    if (batch == null && !state.updatesOnly) return
    // A non-blank message alone keeps the panel visible even with zero updates, so an error from a
    // failed start can still be read.
    if (batch == null && state.updateCount == 0 && state.bulkQueueMessage.isBlank()) return
    // remember keeps this flag only while the panel stays in composition; it starts closed again
    // when the panel returns.
    var detailsOpen by remember { mutableStateOf(false) }
    val focus = remember { FocusRequester() }
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp)
            .testTag("store-bulk-panel"),
        shape = RoundedCornerShape(12.dp),
        color = EvaAppearanceRuntime.colors.surface,
    ) {
        Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            if (batch != null) {
                // The when covers every batch state with no else, so a new StoreUpdateBatchState
                // value fails to compile until it gets a title here.
                val title = when (batch.state) {
                    StoreUpdateBatchState.RUNNING -> "Обновление приложений"
                    StoreUpdateBatchState.PAUSED -> "Очередь приостановлена"
                    StoreUpdateBatchState.COMPLETED -> "Обновление завершено"
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        title,
                        modifier = Modifier.weight(1f),
                        color = EvaAppearanceRuntime.colors.textPrimary,
                        fontSize = if (compact) 11.sp else 13.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Text(
                        "${batch.completedCount} из ${batch.totalCount}",
                        modifier = Modifier.testTag("store-bulk-count"),
                        color = EvaAppearanceRuntime.colors.textSecondary,
                        fontSize = if (compact) 11.sp else 13.sp,
                    )
                }
                // coerceAtLeast(1) keeps an empty batch from dividing by zero, which shows 0
                // instead of NaN. For example, 3 completed of 8 gives 0.375.
                LinearProgressIndicator(
                    progress = { batch.completedCount.toFloat() / batch.totalCount.coerceAtLeast(1) },
                    modifier = Modifier.fillMaxWidth().height(4.dp),
                    color = EvaAppearanceRuntime.colors.accent,
                    trackColor = EvaAppearanceRuntime.colors.progressTrack,
                )
                val item = batch.currentItem
                // With no current item, the batch summary is shown instead. Otherwise the line is
                // the title plus the status label, and a percentage appears only while this item
                // downloads and the shared download state refers to the same appId. A progress of
                // 0.427 becomes " 42%" because toInt truncates.
                val current = if (item == null) {
                    bulkSummary(batch)
                } else {
                    val progressText = if (
                        item.status == StoreUpdateItemStatus.DOWNLOADING &&
                        state.downloadState.appId == item.appId
                    ) " ${(state.downloadState.progress * 100).toInt()}%" else ""
                    "${item.title}: ${bulkItemStatus(item)}$progressText"
                }
                Text(
                    current,
                    modifier = Modifier.testTag("store-bulk-current"),
                    color = EvaAppearanceRuntime.colors.textSecondary,
                    fontSize = if (compact) 11.sp else 13.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // The message uses a fixed colour instead of a theme colour. It shows whether or not a
            // batch exists, up to three lines.
            if (state.bulkQueueMessage.isNotBlank()) {
                Text(
                    state.bulkQueueMessage,
                    color = Color(0xFFFFC857),
                    fontSize = if (compact) 11.sp else 13.sp,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            BoxWithConstraints {
                // Narrow containers stack the buttons vertically so that up to three labels still
                // fit.
                val stacked = maxWidth < 420.dp
                // Declared once and placed in either a Column or a Row, so both layouts keep the
                // same buttons in the same order.
                val buttons: @Composable () -> Unit = {
                    if (batch == null) {
                        // Start is blocked while the queue or the screen is loading and when there
                        // is nothing to update, so a second tap cannot start a duplicate batch.
                        StoreDetailsButton(
                            text = "Обновить все · ${state.updateCount}",
                            compact = compact,
                            accent = true,
                            enabled = !state.bulkQueueLoading && !state.loading && state.updateCount > 0,
                            action = StoreAppAction.UPDATE,
                            modifier = Modifier.testTag("store-update-all").focusRequester(focus),
                            onClick = onStart,
                        )
                    } else if (batch.isComplete) {
                        // isComplete is checked before the paused and running branches, so a
                        // finished batch offers only dismissal whatever its state field says.
                        StoreDetailsButton("Готово", compact, modifier = Modifier.testTag("store-bulk-dismiss").focusRequester(focus), onClick = onDismiss)
                    } else if (batch.state == StoreUpdateBatchState.PAUSED) {
                        StoreDetailsButton("Продолжить очередь", compact, accent = true, enabled = !state.bulkQueueLoading, modifier = Modifier.testTag("store-bulk-resume").focusRequester(focus), onClick = onResume)
                    } else {
                        StoreDetailsButton("Приостановить", compact, modifier = Modifier.testTag("store-bulk-pause").focusRequester(focus), onClick = onPause)
                    }
                    if (batch?.state == StoreUpdateBatchState.PAUSED &&
                        batch.currentItem?.status == StoreUpdateItemStatus.WAITING_INSTALLATION
                    ) {
                        // Offered only when the queue is paused on an item whose install result is
                        // still pending, letting the user drop that one install. It is disabled
                        // while a queue operation is loading.
                        StoreDetailsButton(
                            text = "Отменить эту установку",
                            compact = compact,
                            enabled = !state.bulkQueueLoading,
                            modifier = Modifier.testTag("store-bulk-cancel-install"),
                            onClick = onCancelPausedInstall,
                        )
                    }
                    if (batch?.currentItem?.status == StoreUpdateItemStatus.WAITING_PERMISSION && batch.state == StoreUpdateBatchState.RUNNING) {
                        // Shown only while running and blocked on the install-permission step.
                        // onPermission is expected to send the user to grant it.
                        StoreDetailsButton("Разрешить установку", compact, accent = true, modifier = Modifier.testTag("store-bulk-permission"), onClick = onPermission)
                    }
                    if (batch != null) {
                        // Available for any batch, including completed ones, and opens the
                        // per-item dialog.
                        StoreDetailsButton("Очередь", compact, modifier = Modifier.testTag("store-bulk-details")) { detailsOpen = true }
                    }
                }
                if (stacked) {
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) { buttons() }
                } else {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) { buttons() }
                }
            }
            // The hint appears only before a batch starts, next to the start button.
            if (batch == null) {
                Text(
                    "Android может запросить подтверждение каждой установки.",
                    color = EvaAppearanceRuntime.colors.textMuted,
                    fontSize = if (compact) 10.sp else 11.sp,
                )
            }
        }
    }
    // The dialog needs a batch. detailsOpen is not cleared when the batch disappears, so it shows
    // again if a new batch arrives while the panel stays composed.
    if (detailsOpen && batch != null) {
        StoreBulkUpdateDialog(batch, compact) { detailsOpen = false }
    }
}

/**
 * Modal list of every item in the batch, with a summary line and a close button. Focus goes to the
 * close button when the dialog opens, and onClose serves both the button and outside dismissal.
 */
@Composable
private fun StoreBulkUpdateDialog(
    batch: StoreUpdateBatch,
    compact: Boolean,
    onClose: () -> Unit,
) {
    val focus = remember { FocusRequester() }
    // Turning off the platform default width lets the Surface's own sizing apply: 90% of the width
    // capped at 800dp, and 80% of the height.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(
            modifier = Modifier
                .widthIn(max = 800.dp)
                .fillMaxWidth(0.90f)
                .fillMaxHeight(0.80f)
                .testTag("store-bulk-dialog"),
            shape = RoundedCornerShape(18.dp),
            color = EvaAppearanceRuntime.colors.surface,
        ) {
            Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "Обновить все",
                        modifier = Modifier.weight(1f),
                        color = EvaAppearanceRuntime.colors.textPrimary,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    StoreDetailsButton("Закрыть", compact, modifier = Modifier.focusRequester(focus).testTag("store-bulk-close"), onClick = onClose)
                }
                Text(bulkSummary(batch), color = EvaAppearanceRuntime.colors.textSecondary, fontSize = 12.sp)
                // weight(1f) gives the list all the height left under the header so it scrolls
                // inside the dialog. Items are keyed by index, which must be unique within a
                // batch, because LazyColumn rejects duplicate keys.
                LazyColumn(
                    modifier = Modifier.weight(1f).testTag("store-bulk-items"),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) { items(batch.items, key = { it.index }) { item ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(item.title, color = EvaAppearanceRuntime.colors.textPrimary, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            // The target version is shown beside the same localized label the
                            // panel uses for the current item.
                            Text("${item.targetVersion} · ${bulkItemStatus(item)}", color = EvaAppearanceRuntime.colors.textMuted, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                        // Succeeded and failed items get fixed highlight colours; every other
                        // status uses the theme's secondary text colour.
                        val statusColor = when (item.status) {
                            StoreUpdateItemStatus.SUCCEEDED -> Color(0xFFA7E3BF)
                            StoreUpdateItemStatus.FAILED -> Color(0xFFFFB3B3)
                            else -> EvaAppearanceRuntime.colors.textSecondary
                        }
                        // The raw enum name is lowercased, so WAITING_PERMISSION shows as
                        // "waiting_permission" next to the localized label.
                        Text(item.status.name.lowercase(), color = statusColor, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                    }
                } }
            }
        }
        // Keyed on Unit, so it runs once each time the dialog enters composition. It hands the
        // close button's requester to focusOnOpen.
        LaunchedEffect(Unit) { focusOnOpen(focus) }
    }
}

/**
 * The success count is always listed, and the other counts only when non-zero, joined with " · ".
 * Skipped comes from the batch, while failed and cancelled are counted from items. For example, 5
 * succeeded, 0 skipped, 1 failed and 2 cancelled give "Обновлено: 5 · Ошибок: 1 · Отменено: 2".
 */
fun bulkSummary(batch: StoreUpdateBatch): String {
    val parts = mutableListOf("Обновлено: ${batch.successCount}")
    if (batch.skippedCount > 0) parts += "Пропущено: ${batch.skippedCount}"
    val failed = batch.items.count { it.status == StoreUpdateItemStatus.FAILED }
    val cancelled = batch.items.count { it.status == StoreUpdateItemStatus.CANCELLED }
    if (failed > 0) parts += "Ошибок: $failed"
    if (cancelled > 0) parts += "Отменено: $cancelled"
    return parts.joinToString(" · ")
}

/**
 * An exhaustive when with no else, so adding an item status forces a label here.
 */
fun bulkItemStatus(item: StoreUpdateQueueItem): String = when (item.status) {
    StoreUpdateItemStatus.QUEUED -> "В очереди"
    StoreUpdateItemStatus.PREPARING -> "Подготовка"
    StoreUpdateItemStatus.DOWNLOADING -> "Загрузка"
    StoreUpdateItemStatus.VERIFYING -> "Проверка APK"
    StoreUpdateItemStatus.WAITING_PERMISSION -> "Нужно разрешение на установку"
    StoreUpdateItemStatus.WAITING_INSTALLATION -> "Ожидание результата Android"
    StoreUpdateItemStatus.SUCCEEDED -> "Обновлено"
    // For failures, the reason string picks the label. Any unrecognised or null reason falls back
    // to a generic install failure.
    StoreUpdateItemStatus.FAILED -> when (item.reason) {
        "download_failed" -> "Не удалось скачать"
        "validation_failed" -> "APK не прошел проверку"
        else -> "Не удалось установить"
    }
    // For skips, known reasons get specific explanations. Every other reason, including null, gets
    // the generic "publication unavailable or changed" text.
    StoreUpdateItemStatus.SKIPPED -> when (item.reason) {
        "signature_conflict" -> "Пропущено: другая подпись приложения"
        "incompatible" -> "Пропущено: несовместимо с устройством"
        "already_current" -> "Пропущено: уже обновлено"
        "interrupted" -> "Пропущено: результат установки не подтвержден"
        else -> "Пропущено: публикация недоступна или изменилась"
    }
    StoreUpdateItemStatus.CANCELLED -> "Установка отменена"
}
