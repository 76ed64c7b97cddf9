/*
 * HTTP download error subtype that downloadHttpError creates for statuses 404 and 409.
 */
package tv.eva.app.store.download

internal class StoreDownloadStaleCardException(code: Int) : StoreDownloadHttpException(code)
