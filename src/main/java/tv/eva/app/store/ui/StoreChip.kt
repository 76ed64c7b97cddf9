package tv.eva.app.store.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import tv.eva.app.EvaAppearanceRuntime

/**
 * A category chip: its icon and title, outlined in the accent colour while selected.
 */
@Composable
internal fun StoreChip(
    categoryId: String,
    title: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val focused = remember { mutableStateOf(false) }
    val focus = rememberStoreFocusMotion(focused.value)
    val view = LocalView.current
    Surface(
        onClick = onClick,
        modifier = Modifier
            .testTag("store-category-$categoryId")
            .storeFocusLayer(focus, 18.dp)
            .onFocusChanged {
                if (it.isFocused && !focused.value) StoreInteractionSound.playFocus(view)
                focused.value = it.isFocused
            },
        shape = RoundedCornerShape(18.dp),
        color = focus.tint(if (selected) EvaAppearanceRuntime.colors.selected else EvaAppearanceRuntime.colors.surface),
        border = focus.border(
            idleWidth = if (selected) 1.dp else 0.dp,
            idleColor = if (selected) EvaAppearanceRuntime.colors.accent else Color.Transparent,
        ),
    ) {
        StoreCategoryLine(
            categoryId = categoryId,
            title = title,
            fontSize = 13.sp,
            color = if (selected || focused.value) Color.White else EvaAppearanceRuntime.colors.textSecondary,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
        )
    }
}
