/*
 * Turns raw catalog or category JSON into models. If the API parser returns a different number of
 * items than the raw array holds, it throws `IOException` so a partly parsed response is not
 * accepted as complete.
 */
package tv.eva.app.store.repository

import java.io.IOException
import org.json.JSONObject
import tv.eva.app.store.api.StoreApi
import tv.eva.app.store.model.StoreApp
import tv.eva.app.store.model.StoreCategory
import tv.eva.app.store.model.toModel

internal object StoreCachePayload {
    fun catalog(raw: String, api: StoreApi): List<StoreApp> {
        val entries = JSONObject(raw).getJSONArray("apps")
        val parsed = api.parseCatalog(raw)
        // For example, 10 raw entries but 9 parsed apps throws.
        if (parsed.size != entries.length()) {
            throw IOException("Сервер вернул неполные данные каталога")
        }
        // Duplicate ids are removed only after the count check, keeping the first one.
        return parsed.distinctBy { it.id }.map { it.toModel(StoreApi.serverUrl()) }
    }

    fun categories(raw: String, api: StoreApi): List<StoreCategory> {
        val entries = JSONObject(raw).getJSONArray("categories")
        val parsed = api.parseCategories(raw)
        if (parsed.size != entries.length()) {
            throw IOException("Сервер вернул неполные данные категорий")
        }
        return parsed.map { StoreCategory(id = it.id, title = it.title) }
    }
}
