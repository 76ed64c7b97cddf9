package tv.eva.app.store.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import tv.eva.app.store.model.StoreAppAction

/**
 * A given action colours the button as that action; otherwise accent or selected buttons take the
 * install colours and the rest the neutral ones.
 */
@Composable
internal fun StoreDetailsButton(
    text: String,
    compact: Boolean,
    modifier: Modifier = Modifier,
    accent: Boolean = false,
    selected: Boolean = false,
    enabled: Boolean = true,
    action: StoreAppAction? = null,
    onClick: () -> Unit,
) {
    val focused = remember { mutableStateOf(false) }
    val focus = rememberStoreFocusMotion(focused.value)
    val view = LocalView.current
    val colors = storeActionColors(action ?: if (accent || selected) StoreAppAction.INSTALL else null)
    Button(
        onClick = onClick,
        enabled = enabled,
        modifier = modifier
            .heightIn(min = if (compact) 36.dp else 44.dp)
            .storeFocusLayer(focus, 10.dp)
            .onFocusChanged {
                if (it.isFocused && !focused.value) StoreInteractionSound.playFocus(view)
                focused.value = it.isFocused
            },
        shape = RoundedCornerShape(10.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = focus.tint(colors.container),
            contentColor = colors.content,
            disabledContainerColor = colors.container.copy(alpha = 0.45f),
            disabledContentColor = colors.content.copy(alpha = 0.6f),
        ),
        border = focus.border(),
        contentPadding = PaddingValues(horizontal = if (compact) 14.dp else 18.dp),
    ) {
        Text(
            text,
            fontSize = if (compact) 12.sp else 14.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
