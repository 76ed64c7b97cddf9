/*
 * Keeps a rolling text log of store events under the app's files directory and lets the user share
 * the last ten minutes of it through a chooser. record cleans each event and optional error,
 * prefixes every line with epoch millis, and trims the file to the ten-minute window once it
 * passes 512 KiB. shareLastTenMinutes reads the same window, strips the prefixes into a separate
 * file and hands it out through FileProvider. Both take one lock, so a trim and a read never
 * interleave.
 */
package tv.eva.app.store.diagnostics

import android.content.ClipData
import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object StoreDiagnostics {
    private const val WINDOW_MS = 10 * 60 * 1000L
    private const val MAX_FILE_BYTES = 512 * 1024L
    private val lock = Any()

    fun record(context: Context, event: String, error: Throwable? = null) {
        val now = System.currentTimeMillis()
        val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date(now))
        val safeEvent = event.sanitize()
        val safeError = error?.let { "${it.javaClass.simpleName}: ${it.message.orEmpty()}".sanitize() }
            .orEmpty()
        // Each line, a message's continuation lines too, starts with epoch millis before '|' so
        // readRecent can filter by age. The share copy strips that prefix.
        val line = "$now|[$time] $safeEvent${if (safeError.isBlank()) "" else " | $safeError"}"
            .replace(Regex("\\R"), "\n$now|") + "\n"
        synchronized(lock) {
            val file = logFile(context)
            file.parentFile?.mkdirs()
            // The file is rewritten only once it exceeds 512 KiB, keeping just the lines from the
            // last ten minutes, before the new line is appended.
            if (file.length() > MAX_FILE_BYTES) {
                file.writeText(readRecent(file, now))
            }
            file.appendText(line)
        }
    }

    @Throws(IOException::class)
    fun shareLastTenMinutes(context: Context) {
        val now = System.currentTimeMillis()
        val content = synchronized(lock) {
            // An empty window becomes a placeholder line with the same millis prefix, so the
            // prefix stripping below handles it like any logged line.
            readRecent(logFile(context), now).ifBlank {
                "$now|За последние 10 минут событий не записано.\n"
            }
        }
        val shareFile = File(context.filesDir, "store/diagnostics/eva-store-last-10-minutes.log")
        shareFile.parentFile?.mkdirs()
        shareFile.writeText(
            content
                .lineSequence()
                .map { line ->
                    val separator = line.indexOf('|')
                    // Only the first '|' is cut, because the event text itself can contain '|'
                    // between the event and the error.
                    if (separator < 0) line else line.substring(separator + 1)
                }
                .joinToString(separator = "\n"),
        )
        // getUriForFile throws IllegalArgumentException if this authority's configured paths do
        // not cover the share file.
        val uri = FileProvider.getUriForFile(
            context,
            context.packageName + ".update.fileprovider",
            shareFile,
        )
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, "Eva Store diagnostic log")
            putExtra(Intent.EXTRA_STREAM, uri)
            // Putting the URI in ClipData as well as EXTRA_STREAM lets the read grant below apply
            // to the receiving app.
            clipData = ClipData.newRawUri("Eva Store log", uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // The context need not be an Activity, so both the inner intent and the chooser carry
        // FLAG_ACTIVITY_NEW_TASK.
        context.startActivity(
            Intent.createChooser(send, "Отправить лог Eva Store").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }

    private fun logFile(context: Context): File = File(context.filesDir, "store/diagnostics/events.log")

    /**
     * Keeps lines stamped at or after now minus ten minutes and drops lines whose prefix does not
     * parse as a number. A missing file gives "". A file with no recent lines gives just "\n",
     * which ifBlank still treats as empty.
     */
    private fun readRecent(file: File, now: Long): String {
        if (!file.isFile) return ""
        val earliest = now - WINDOW_MS
        return file.readLines()
            .filter { line ->
                line.substringBefore('|').toLongOrNull()?.let { it >= earliest } == true
            }
            .joinToString("\n", postfix = "\n")
    }

    /**
     * Values after token, authorization, password or cookie (with "=" or ": ", and a Bearer
     * scheme) become ***, URLs become <url>, and the result is capped at 1500 characters.
     */
    private fun String.sanitize(): String = replace(
        Regex("(?i)(token|authorization|password|cookie)(?:[:=]\\s*(?:bearer\\s+)?)?[^\\s&]+"),
        "$1=***",
    ).replace(Regex("https?://[^\\s]+"), "<url>").take(1500)
}
