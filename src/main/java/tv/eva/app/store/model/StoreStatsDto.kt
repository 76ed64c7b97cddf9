/*
 * Store statistics from the server: app count, downloads and top apps.
 */
package tv.eva.app.store.model

data class StoreStatsDto(
    val apps: Int,
    val downloads: Long,
    val top: List<StoreTopAppDto>
)
