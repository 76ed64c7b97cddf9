package tv.eva.app.store.ui

/**
 * Private to this file, so only code here can use these values.
 */
private enum class StoreTopIcon { SEARCH, UPDATES, SORT, SETTINGS, CLOSE }
