/*
 * Holds two flags, found and update, and an optional latest StoreAppDto that may be null.
 */
package tv.eva.app.store.model

data class StoreUpdateDto(
    val found: Boolean,
    val update: Boolean,
    val latest: StoreAppDto?
)
