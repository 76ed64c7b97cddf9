package tv.eva.app.store.ui

/**
 * The icon buttons of the store's top bar.
 */
internal enum class StoreTopIcon { SEARCH, UPDATES, SORT, SETTINGS, CLOSE }
