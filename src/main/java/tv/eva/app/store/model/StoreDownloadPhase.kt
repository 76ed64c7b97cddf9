/*
 * The phases of a store download, from idle to ready or error.
 */
package tv.eva.app.store.model

enum class StoreDownloadPhase {
    IDLE,
    PREPARING,
    DOWNLOADING,
    VERIFYING,
    READY,
    ERROR
}
