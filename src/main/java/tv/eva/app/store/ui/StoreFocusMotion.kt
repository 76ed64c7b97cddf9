/*
 * Animates a focus progress toward 1 when focused and 0 when not, and turns it into tint, border
 * and scale-and-shadow effects. rememberStoreFocusMotion drives the value with a 150 ms tween and
 * wraps the State. tint and border blend toward the focus colours by the current fraction.
 * storeFocusLayer shrinks unfocused content slightly and lifts focused content with a
 * focus-coloured shadow.
 */
package tv.eva.app.store.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import kotlin.math.max
import kotlin.math.min

import tv.eva.app.EvaAppearanceRuntime

internal class StoreFocusMotion(private val progress: State<Float>) {
    /**
     * Reads the State on every access instead of caching it, so each caller sees the current
     * animated value.
     */
    val fraction: Float get() = progress.value

    fun tint(idle: Color, active: Color = EvaAppearanceRuntime.colors.focus): Color =
        lerp(idle, active, fraction)

    /**
     * Width interpolates linearly, so with the defaults and a fraction of 0.5 it is 1dp. The
     * colour blends from idleColor toward the focus border colour.
     */
    fun border(
        idleWidth: Dp = 0.dp,
        idleColor: Color = Color.Transparent,
        activeWidth: Dp = 2.dp,
    ) = BorderStroke(
        width = idleWidth + (activeWidth - idleWidth) * fraction,
        color = tint(idleColor, EvaAppearanceRuntime.colors.focusBorder),
    )
}

@Composable
internal fun rememberStoreFocusMotion(focused: Boolean): StoreFocusMotion {
    val progress = animateFloatAsState(
        targetValue = if (focused) 1f else 0f,
        animationSpec = tween(durationMillis = 150, easing = LinearOutSlowInEasing),
        label = "storeFocus",
    )
    // Keyed on the State object, so the same StoreFocusMotion is reused across recompositions.
    return remember(progress) { StoreFocusMotion(progress) }
}

/**
 * Scale and lift from a single layer.
 */
internal fun Modifier.storeFocusLayer(
    motion: StoreFocusMotion,
    corner: Dp,
    growth: Float = 0.03f,
): Modifier {
    val focusShape = RoundedCornerShape(corner)
    return graphicsLayer {
        // Limit the unfocused shrink to at most 8dp along the longer side.
        val longSide = max(size.width, max(size.height, 1f))
        // At density 2, 8dp is 16px. On a 400px card that gives 0.04, so growth stays 0.03. On a
        // 1000px card it gives 0.016, which caps the growth.
        val absoluteGrowth = min(growth, 8.dp.toPx() / longSide)
        val scale = 1f - absoluteGrowth * (1f - motion.fraction)
        scaleX = scale
        scaleY = scale
        shape = focusShape
        shadowElevation = 1.5.dp.toPx() * motion.fraction
        ambientShadowColor = EvaAppearanceRuntime.colors.focus
        spotShadowColor = EvaAppearanceRuntime.colors.focus
        clip = false
    }
}
