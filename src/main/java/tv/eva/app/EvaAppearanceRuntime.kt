/*
 * Provides one fixed EvaColorPalette instance as a process-wide singleton, built once when the
 * object is first accessed, so every reader gets the same values.
 */
package tv.eva.app

import androidx.compose.ui.graphics.Color

object EvaAppearanceRuntime {
    val colors: EvaColorPalette = EvaColorPalette(
        background = Color(0xFF090B0E),
        surface = Color(0xFF191C22),
        surfaceElevated = Color(0xFF252932),
        focus = Color(0xFF5D5FEF),
        focusBorder = Color.White,
        accent = Color(0xFF9EA0FF),
        textPrimary = Color.White,
        textSecondary = Color(0xFFC5CAD3),
        textMuted = Color(0xFF8F97A5),
        progressTrack = Color(0xFF30343D),
        selected = Color(0x664F52A8),
    )
}
