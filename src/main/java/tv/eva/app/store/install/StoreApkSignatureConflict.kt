/*
 * A distinct IOException type for a signing-key conflict with the installed app, so callers can
 * catch it separately.
 */
package tv.eva.app.store.install

import java.io.IOException

internal class StoreApkSignatureConflict : IOException(
    "Установленная версия подписана другим ключом. Обновление поверх нее невозможно."
)
