/*
 * Shows a full-screen form where the user writes a short idea for the store. A cooldown and a text
 * policy decide whether Send is enabled. Each edit is trimmed by StoreIdeaPolicy.limit, kept in a
 * local field value and reported through onTextChange. The text that comes back in state.text is
 * copied into the field only when it differs. While state.nextAllowedAt lies in the future, a
 * clock in state ticks once a second, and the rounded-up minutes left drive both the cooldown line
 * and the Send button. Focus starts in the field and moves to Send or Back on D-pad down or the
 * keyboard's Done action. The file also defines the text-field colours shared with other store
 * screens.
 */
package tv.eva.app.store.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import tv.eva.app.EvaAppearanceRuntime
import tv.eva.store.R

/**
 * Stateless toward its caller: the text, sending flag, cooldown end and message all come from
 * state, and every user action goes out through the three callbacks.
 */
@Composable
internal fun StoreIdeaScreen(
    state: StoreIdeaUiState,
    onTextChange: (String) -> Unit,
    onSubmit: () -> Unit,
    onBack: () -> Unit
) {
    // System back calls the same onBack as the Back button, so both exits behave alike.
    BackHandler(onBack = onBack)
    // The three requesters are remembered so the same instances stay attached to their nodes
    // across recompositions.
    val inputFocus = remember { FocusRequester() }
    val sendFocus = remember { FocusRequester() }
    val backFocus = remember { FocusRequester() }
    val keyboard = LocalSoftwareKeyboardController.current
    // The local TextFieldValue keeps the caret and selection, which state.text lacks. Because
    // remember has no key, this initial value with the caret at the end is built only once.
    var input by remember { mutableStateOf(TextFieldValue(state.text, TextRange(state.text.length))) }
    LaunchedEffect(state.text) {
        // The comparison stops the caret from being reset when the field's own edit comes back
        // through state. Only an outside change to the text replaces the value, and it puts the
        // caret at the end again.
        if (input.text != state.text) input = TextFieldValue(state.text, TextRange(state.text.length))
    }
    var nowMillis by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // The field may not be attached yet on the first frames, so focus is retried a few times.
    LaunchedEffect(Unit) {
        // Each try waits one frame first. runCatching turns a throwing request into false, the
        // loop stops at the first success, and if all three tries fail no focus is set.
        repeat(3) {
            withFrameNanos { }
            if (runCatching { inputFocus.requestFocus() }.getOrDefault(false)) return@LaunchedEffect
        }
    }
    // Keyed on nextAllowedAt, so a new cooldown restarts the loop. The loop exits once that time
    // passes, and it never ticks when there is no cooldown.
    LaunchedEffect(state.nextAllowedAt) {
        nowMillis = System.currentTimeMillis()
        while (state.nextAllowedAt > nowMillis) {
            delay(1_000)
            nowMillis = System.currentTimeMillis()
        }
    }
    // Ceiling division in whole minutes: 61,000 ms left gives (61,000 + 59,999) / 60,000 = 2, and
    // 1 ms left gives 1. A past deadline gives a negative result that is clamped to 0, so the
    // count reaches 0 only when no time is left.
    val remainingMinutes = ((state.nextAllowedAt - nowMillis + 59_999L) / 60_000L).coerceAtLeast(0L)
    // Send needs no request in flight, no cooldown and text that the policy accepts.
    val canSubmit = !state.sending && remainingMinutes == 0L && StoreIdeaPolicy.canSubmit(state.text)
    // Returns the Boolean from requestFocus. When Send is disabled, Back is the target.
    val focusSecondaryAction = {
        (if (canSubmit) sendFocus else backFocus).requestFocus()
    }
    Surface(modifier = Modifier.fillMaxSize().testTag("store-idea-viewport"), color = EvaAppearanceRuntime.colors.background) {
        BoxWithConstraints(Modifier.fillMaxSize()) {
            // The font scale is clamped to 1–2 before it divides the width, so large text switches
            // to the compact layout sooner. A 1000 dp width at scale 1.5 gives about 667 dp, below
            // 760, so the layout is compact.
            val fontScale = LocalDensity.current.fontScale.coerceIn(1f, 2f)
            val compact = maxHeight < 620.dp || maxWidth / fontScale < 760.dp
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(if (compact) 16.dp else 28.dp),
                verticalArrangement = Arrangement.spacedBy(if (compact) 9.dp else 14.dp)
            ) {
                Text("Предложить идею", color = Color.White, fontSize = if (compact) 25.sp else 32.sp, fontWeight = FontWeight.Bold)
                Text("Что можно улучшить в Eva Store? До 100 символов, одно предложение в 24 часа.", color = EvaAppearanceRuntime.colors.textSecondary, fontSize = if (compact) 12.sp else 15.sp)
                // The limit is applied before the value is stored. onTextChange fires only when
                // the text itself changed, so caret moves alone send nothing. The key handler
                // consumes D-pad down only when the focus request succeeds; otherwise, or with any
                // modifier key held, the field handles the key. The counter below the field reads
                // state.text, not the local value.
                OutlinedTextField(
                    value = input,
                    onValueChange = { updated ->
                        val limited = updated.copy(text = StoreIdeaPolicy.limit(updated.text))
                        val changedText = limited.text != input.text
                        input = limited
                        if (changedText) onTextChange(limited.text)
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(inputFocus)
                        // D-pad down with the caret at the end leaves the field for the buttons.
                        .onPreviewKeyEvent { event ->
                            event.type == KeyEventType.KeyDown &&
                                event.key == Key.DirectionDown &&
                                !event.isShiftPressed &&
                                !event.isCtrlPressed &&
                                !event.isAltPressed &&
                                !event.isMetaPressed &&
                                input.selection.collapsed &&
                                input.selection.end == input.text.length &&
                                focusSecondaryAction()
                        }
                        .testTag("store-idea-input"),
                    enabled = !state.sending,
                    label = { Text("Идея") },
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = {
                        keyboard?.hide()
                        focusSecondaryAction()
                    }),
                    maxLines = 3,
                    minLines = 2,
                    supportingText = { Text("${StoreIdeaPolicy.count(state.text)}/${StoreIdeaPolicy.MAX_CODE_POINTS}") },
                    colors = storeTextFieldColors()
                )
                // The QR image and its caption are stacked and centred, and the image shrinks in
                // the compact layout.
                Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(5.dp)) {
                    Image(
                        painter = painterResource(R.drawable.store_developer_channel_qr),
                        contentDescription = "QR: https://t.me/example_news",
                        modifier = Modifier.size(if (compact) 132.dp else 166.dp).testTag("store-developer-channel-qr")
                    )
                    Text("Канал разработчика", color = Color.White, fontSize = if (compact) 12.sp else 14.sp, fontWeight = FontWeight.SemiBold)
                }
                // Shown only while a cooldown remains.
                if (remainingMinutes > 0L) {
                    // For 125 minutes this gives 2 h 5 min. Below 60 minutes the hours part is
                    // left out, so 45 shows only the minutes.
                    val hours = remainingMinutes / 60L
                    val minutes = remainingMinutes % 60L
                    val formattedRemaining = buildString {
                        append("Следующее предложение через ")
                        if (hours > 0) append("$hours ч ")
                        append("$minutes мин.")
                    }
                    Text(
                        formattedRemaining,
                        modifier = Modifier.testTag("store-idea-cooldown"),
                        color = EvaAppearanceRuntime.colors.textSecondary,
                        fontSize = 12.sp
                    )
                }
                // A blank message renders nothing, so there is no empty gap.
                if (state.message.isNotBlank()) Text(state.message, modifier = Modifier.testTag("store-idea-message"), color = EvaAppearanceRuntime.colors.textSecondary, fontSize = if (compact) 12.sp else 14.sp)
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    // The label changes while a request is sending. The button stays disabled
                    // until canSubmit holds.
                    StoreDetailsButton(
                        text = if (state.sending) "Отправка..." else "Отправить",
                        selected = true,
                        enabled = canSubmit,
                        modifier = Modifier.focusRequester(sendFocus).testTag("store-idea-submit"),
                        onClick = onSubmit,
                        compact = compact
                    )
                    // Back has no enabled condition here, which makes it the focus target when
                    // Send is disabled.
                    StoreDetailsButton("Назад", compact, modifier = Modifier.focusRequester(backFocus).testTag("store-idea-back"), onClick = onBack)
                }
            }
        }
    }
}

/** The store's text-field colours: the idea field and the catalog's search field. */
@Composable
internal fun storeTextFieldColors() = OutlinedTextFieldDefaults.colors(
    focusedTextColor = Color.White,
    unfocusedTextColor = Color.White,
    cursorColor = EvaAppearanceRuntime.colors.accent,
    focusedBorderColor = EvaAppearanceRuntime.colors.accent,
    unfocusedBorderColor = EvaAppearanceRuntime.colors.textMuted,
    focusedLabelColor = EvaAppearanceRuntime.colors.accent,
    unfocusedLabelColor = EvaAppearanceRuntime.colors.textSecondary
)
