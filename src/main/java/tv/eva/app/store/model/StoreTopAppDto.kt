/*
 * Immutable record of one app: numeric id, display name, package name and download count.
 */
package tv.eva.app.store.model

data class StoreTopAppDto(
    val id: Long,
    val name: String,
    val packageName: String,
    val downloads: Long
)
