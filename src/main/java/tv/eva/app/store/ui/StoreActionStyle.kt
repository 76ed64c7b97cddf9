/*
 * Maps each store action, or no action, to a container and content colour pair. Only the null case
 * reads its colours from EvaAppearanceRuntime; the others are fixed.
 */
package tv.eva.app.store.ui

import androidx.compose.ui.graphics.Color

import tv.eva.app.EvaAppearanceRuntime
import tv.eva.app.store.model.StoreAppAction

internal fun storeActionColors(action: StoreAppAction?): StoreActionColors = when (action) {
    StoreAppAction.INSTALL -> StoreActionColors(
        container = Color(0xFF5147B7),
        content = Color.White,
    )

    StoreAppAction.UPDATE -> StoreActionColors(
        container = Color(0xFFF4B544),
        content = Color(0xFF141820),
    )

    // Installed and locally newer apps share the same green pair, so the two states look alike.
    StoreAppAction.INSTALLED,
    StoreAppAction.LOCAL_NEWER,
    -> StoreActionColors(
        container = Color(0xFF176B4D),
        content = Color.White,
    )

    StoreAppAction.INCOMPATIBLE -> StoreActionColors(
        container = Color(0xFF482B31),
        content = Color(0xFFFFDAD6),
    )

    // With no action, the colours are read from EvaAppearanceRuntime on each call rather than
    // being fixed.
    null -> StoreActionColors(
        container = EvaAppearanceRuntime.colors.surfaceElevated,
        content = EvaAppearanceRuntime.colors.textSecondary,
    )
}
