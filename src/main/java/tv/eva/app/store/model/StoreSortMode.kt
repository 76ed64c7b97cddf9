/*
 * Sort modes, each with a stable id used for lookup and a display title.
 */
package tv.eva.app.store.model

enum class StoreSortMode(val id: String, val title: String) {
    RECOMMENDED("recommended", ""),
    POPULAR("popular", ""),
    RECENT("recent", "Недавно обновленные"),
    NAME_ASC("", "По названию А-Я"),
    NAME_DESC("name_desc", "По названию Я-А"),
    ORIGINALS("originals", "Originals"),
    MODS("mods", "Mods");

    companion object {
        /**
         * An exact, case-sensitive id match is required. A null or unknown id falls back to
         * RECOMMENDED.
         */
        fun fromId(value: String?): StoreSortMode {
            return entries.firstOrNull { it.id == value } ?: RECOMMENDED
        }
    }
}
