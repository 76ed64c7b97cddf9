package tv.eva.app.store.download

import java.io.IOException

/**
 * An unsuccessful HTTP answer while fetching an APK; code is the HTTP status.
 */
internal open class StoreDownloadHttpException(val code: Int) : IOException("Eva Store: HTTP $code")
