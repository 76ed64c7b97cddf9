/*
 * Content-type function that returns null for every app it receives.
 */
package tv.eva.app.store.ui

import tv.eva.app.store.model.StoreApp

internal val FeaturedNoContentType = { _: StoreApp -> null }
