/*
 * Holds the idea text, the sending flag, a status message and nextAllowedAt.
 */
package tv.eva.app.store.ui

data class StoreIdeaUiState(
    val text: String = "",
    val sending: Boolean = false,
    val message: String = "",
    val nextAllowedAt: Long = 0,
)
