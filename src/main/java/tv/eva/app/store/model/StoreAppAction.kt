package tv.eva.app.store.model

/**
 * Install/update decision for a store app.
 */
enum class StoreAppAction { INSTALL, INSTALLED, UPDATE, LOCAL_NEWER, INCOMPATIBLE }
