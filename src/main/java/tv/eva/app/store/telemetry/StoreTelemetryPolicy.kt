/*
 * Pure, stateless rules for telemetry delivery. They say which event names end an install or
 * download flow and when a server reply counts as acknowledging an event. They also name a failure
 * by walking its cause chain and set how long to wait before the next retry. The worker below
 * relies on isAcknowledged to decide whether an event leaves the journal.
 */
package tv.eva.app.store.telemetry

import java.io.IOException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Collections
import java.util.IdentityHashMap
import java.util.concurrent.CancellationException
import javax.net.ssl.SSLException

object StoreTelemetryPolicy {
    val terminalEvents = setOf(
        "install_succeeded",
        "install_failed",
        "install_aborted",
        "install_cancelled",
        "download_failed",
        "download_cancelled",
        "apk_validation_failed",
        "installer_open_failed"
    )

    /**
     * Exact, case-sensitive match against the set above; any other name is treated as
     * non-terminal.
     */
    fun isTerminal(event: String): Boolean = event in terminalEvents

    fun isAcknowledged(
        eventId: String,
        statusCode: Int,
        acknowledgedEventId: String?,
        responseStatus: String?
    ): Boolean {
        // All four conditions must hold. "duplicate" counts as delivered, so an event the server
        // already stored is still cleared, while a blank id never matches even if the server
        // echoes a blank.
        return statusCode in 200..299 &&
            eventId.isNotBlank() &&
            acknowledgedEventId == eventId &&
            (responseStatus == "accepted" || responseStatus == "duplicate")
    }

    fun classifyError(error: Throwable?): String? {
        if (error == null) return null
        var current: Throwable? = error
        var result: String? = null
        var sawIo = false
        // Identity-based, so a cause chain that loops back on itself stops at the repeat
        // regardless of how equals is defined.
        val visited = Collections.newSetFromMap(IdentityHashMap<Throwable, Boolean>())
        var depth = 0
        // At most eight throwables are inspected.
        while (current != null && depth < MAX_CAUSE_DEPTH && visited.add(current)) {
            depth += 1
            // Cancellation anywhere in the chain wins at once; otherwise the outermost recognised
            // kind wins, e.g. a plain IOException wrapping a SocketTimeoutException gives
            // "timeout".
            val kind = when (current) {
                is CancellationException -> return "cancelled"
                is SocketTimeoutException,
                is InterruptedIOException -> "timeout"
                is UnknownHostException -> "dns"
                is SSLException -> "tls"
                is ConnectException -> "connection"
                is SecurityException -> "security"
                else -> null
            }
            if (result == null && kind != null) result = kind
            if (current is IOException) sawIo = true
            current = current.cause
        }
        // With no recognised kind, any IOException in the chain gives "io" and anything else
        // "unknown".
        return result ?: if (sawIo) "io" else "unknown"
    }

    // Attempt 0 = 30s. Each further retry doubles, capped at six hours.
    fun retryDelayMillis(attempt: Int): Long = (INITIAL_RETRY_MILLIS shl attempt.coerceIn(0, MAX_BACKOFF_EXPONENT))
        .coerceAtMost(MAX_RETRY_MILLIS)

    private const val INITIAL_RETRY_MILLIS = 30_000L
    private const val MAX_RETRY_MILLIS = 6L * 60L * 60L * 1_000L
    /**
     * Caps the shift: attempt 3 gives 30s<<3 = 240s, attempt 10 or more gives 30,720s, cut to
     * 21,600,000 ms; negative attempts act as 0.
     */
    private const val MAX_BACKOFF_EXPONENT = 10
    private const val MAX_CAUSE_DEPTH = 8
}
