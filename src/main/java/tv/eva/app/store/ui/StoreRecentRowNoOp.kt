/*
 * Zero-argument lambda that does nothing when invoked.
 */
package tv.eva.app.store.ui

internal val StoreRecentRowNoOp = {}
