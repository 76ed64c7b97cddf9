/*
 * Content-type function that returns null for every popular entry it receives.
 */
package tv.eva.app.store.ui

import tv.eva.app.store.model.StorePopularApp

internal val PopularNoContentType = { _: StorePopularApp -> null }
