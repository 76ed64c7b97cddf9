/*
 * Pairs a background colour with the colour drawn on top of it.
 */
package tv.eva.app.store.ui

import androidx.compose.ui.graphics.Color

internal data class StoreActionColors(
    val container: Color,
    val content: Color,
)
