/*
 * Keeps one idea draft as JSON in `noBackupFilesDir`: its text, a request id and a local cooldown
 * deadline. `save` keeps the same request id while the trimmed text is unchanged, so resending the
 * same idea carries the same id. `submit` saves the draft, sends it and checks the
 * acknowledgement. It then clears the sent draft and stores the cooldown. Reads and writes lock on
 * the repository, but the network call in `submit` runs outside that lock.
 */
package tv.eva.app.store.repository

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.io.IOException
import java.util.UUID
import org.json.JSONObject
import tv.eva.app.store.api.StoreApi

class StoreIdeasRepository(
    context: Context,
    private val api: StoreApi = StoreApi()
) {
    data class Draft(
        val text: String = "",
        val requestId: String = "",
        val nextAllowedAtMs: Long = 0
    )

    private val file = AtomicFile(File(context.noBackupFilesDir, "store_idea_draft.json"))

    @Synchronized
    fun read(): Draft = runCatching {
        val source = file.openRead().bufferedReader(Charsets.UTF_8).use { it.readText() }
        JSONObject(source).let { root ->
            Draft(
                text = root.optString("text"),
                requestId = root.optString("request_id"),
                nextAllowedAtMs = root.optLong("next_allowed_at_ms")
            )
        }
    }.getOrDefault(Draft())

    @Synchronized
    fun save(text: String): Draft {
        val current = read()
        // For example, a stored "idea " and a new "idea" match after trimming, so the old id
        // stays. Different text or a blank id gets a new UUID.
        val stableRequest = if (
            current.text.trim() == text.trim() && current.requestId.isNotBlank()
        ) current.requestId else UUID.randomUUID().toString()
        val next = current.copy(text = text, requestId = stableRequest)
        write(next)
        return next
    }

    @Synchronized
    fun rememberCooldown(nextAllowedAtMs: Long) {
        // Zero or negative deadlines are ignored and the stored one is kept.
        if (nextAllowedAtMs <= 0) return
        write(read().copy(nextAllowedAtMs = nextAllowedAtMs))
    }

    fun submit(installationId: String, text: String): Draft {
        val draft = save(text)
        val result = api.submitIdea(installationId, draft.requestId, draft.text.trim())
        // `accepted` must be boolean true and the echoed id must match. Otherwise the draft stays
        // saved with its id for a retry.
        if (result.opt("accepted") != true ||
            result.optString("request_id") != draft.requestId
        ) throw IOException("Idea acknowledgement did not match the request")

        val serverNow = result.optLong("server_time_ms", 0L)
        val nextServerAllowed = result.optLong("next_allowed_at_ms", 0L)
        val local = System.currentTimeMillis()
        // Translate the server's cooldown to the local clock, capped at one day.
        val next = if (serverNow > 0 && nextServerAllowed >= serverNow) {
            // For example, server now 1000 and allowed 61000 gives local plus 60000 ms. A two-day
            // gap is cut to 86,400,000 ms.
            local + (nextServerAllowed - serverNow).coerceAtMost(24L * 60L * 60_000L)
        } else {
            // Missing or backwards server times clear the cooldown.
            0L
        }
        // A draft saved while the call ran keeps its text and request id; only the sent one is cleared.
        return synchronized(this) {
            // The draft is re-read under the lock because `save` may have run during the network
            // call.
            val current = read()
            (if (current.requestId == draft.requestId) Draft() else current).copy(nextAllowedAtMs = next).also(::write)
        }
    }

    @Synchronized
    private fun write(draft: Draft) {
        val body = JSONObject()
            .put("text", draft.text)
            .put("request_id", draft.requestId)
            .put("next_allowed_at_ms", draft.nextAllowedAtMs)
            .toString()
        // `finishWrite` swaps the new file in whole, and `failWrite` keeps the previous draft.
        val output = file.startWrite()
        try {
            output.write(body.toByteArray(Charsets.UTF_8))
            file.finishWrite(output)
        } catch (t: Exception) {
            file.failWrite(output)
            throw t
        }
    }
}
