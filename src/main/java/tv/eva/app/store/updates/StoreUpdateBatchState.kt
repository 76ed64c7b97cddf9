/*
 * Three update batch states, each carrying a lowercase wire string.
 */
package tv.eva.app.store.updates

enum class StoreUpdateBatchState(val wire: String) {
    RUNNING("running"),
    PAUSED("paused"),
    COMPLETED("completed"),
}
