/*
 * Statuses of one queued update item, each with a wire string; only succeeded, failed, skipped and
 * cancelled are marked terminal.
 */
package tv.eva.app.store.updates

enum class StoreUpdateItemStatus(
    val wire: String,
    val terminal: Boolean = false,
) {
    QUEUED("queued"),
    PREPARING("preparing"),
    DOWNLOADING("downloading"),
    VERIFYING("verifying"),
    WAITING_PERMISSION("waiting_permission"),
    WAITING_INSTALLATION("waiting_installation"),
    SUCCEEDED("succeeded", terminal = true),
    FAILED("failed", terminal = true),
    SKIPPED("skipped", terminal = true),
    CANCELLED("cancelled", terminal = true),
}
