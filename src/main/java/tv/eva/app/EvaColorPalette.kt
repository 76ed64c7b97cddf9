/*
 * Groups the eleven named colors of a UI palette into one immutable value, with data-class
 * equality and copy() for deriving variants.
 */
package tv.eva.app

import androidx.compose.ui.graphics.Color

data class EvaColorPalette(
    val background: Color,
    val surface: Color,
    val surfaceElevated: Color,
    val focus: Color,
    val focusBorder: Color,
    val accent: Color,
    val textPrimary: Color,
    val textSecondary: Color,
    val textMuted: Color,
    val progressTrack: Color,
    val selected: Color,
)
