/*
 * Pairs a store app with its installed record, if any, compatibility and chosen action.
 */
package tv.eva.app.store.model

/**
 * The reason defaults to empty and canOpen to false.
 */
data class StoreAppState(
    val app: StoreApp,
    val installed: InstalledStoreApp?,
    val compatible: Boolean,
    val action: StoreAppAction,
    val incompatibilityReason: String = "",
    val canOpen: Boolean = false,
)
