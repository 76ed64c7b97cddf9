/*
 * Exercises StoreDiagnostics under Robolectric. record appends events to
 * filesDir/store/diagnostics/events.log, whose lines the test seeds as "millis|text".
 * shareLastTenMinutes offers the recent lines through a chooser. The share helper follows the
 * chooser's wrapped intent to its content URI and reads the text back through the content
 * resolver, so each assertion sees what a receiving app would.
 */
package tv.eva.app.store.diagnostics

import android.app.Application
import android.content.Intent
import android.net.Uri
import java.io.File
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tv.eva.app.StoreTestHost

@RunWith(RobolectricTestRunner::class)
class StoreDiagnosticsTest {
    @get:Rule val host = StoreTestHost()
    private val context get() = host.context

    /** Shares the log and returns the lines the chooser's target reads through the FileProvider. */
    @Suppress("DEPRECATION")
    private fun share(): List<String> {
        StoreDiagnostics.shareLastTenMinutes(context)
        // The chooser must be the first activity started after the share, since
        // nextStartedActivity pops the oldest recorded intent.
        val chooser = shadowOf(context as Application).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content://tv.eva.store.update.fileprovider/store/diagnostics/eva-store-last-10-minutes.log", uri.toString())
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // Blank lines are dropped so a trailing newline never counts as an entry in the size
        // checks.
        return context.contentResolver.openInputStream(uri)!!.reader().readLines().filter { it.isNotEmpty() }
    }

    @Test fun redactedLastTenMinutesSharedWithoutTimePrefix() {
        val log = File(context.filesDir, "store/diagnostics/events.log")
        // This entry is stamped eleven minutes ago, one minute outside the window, so the first
        // share holds only the no-events message.
        val old = "${System.currentTimeMillis() - 11 * 60 * 1000}|[old] catalog_load_failed\n"
        log.parentFile!!.mkdirs()
        log.writeText(old)
        assertEquals(listOf("За последние 10 минут событий не записано."), share())

        // The URL with its query is expected to become <url>, and each key=value secret in the
        // exception message to become ***. The exception appears as "SimpleName: message" after "
        // | ".
        StoreDiagnostics.record(context, "download https://cdn.example/app.apk?token=abc123 done", IOException("password=hunter2 cookie=c1"))
        StoreDiagnostics.record(context, "x".repeat(2000))
        val shared = share()
        assertEquals(2, shared.size)
        // The bracketed time replaces the raw millisecond prefix that is stored in the file.
        assertTrue(shared[0], shared[0].matches(Regex("\\[[-0-9 :.]+] download <url> done \\| IOException: password=\\*\\*\\* cookie=\\*\\*\\*")))
        assertEquals(1500, shared[1].substringAfter("] ").length)
        // Redaction happens before writing, so the stored file must hold neither secret, not only
        // the shared copy.
        assertFalse(log.readText().contains("abc123") || log.readText().contains("hunter2"))
        StoreDiagnostics.record(context, "favorites_sync_failed Authorization: Bearer s3cret")
        assertFalse(log.readText(), log.readText().contains("s3cret"))

        // A log past 512 KiB keeps only its last ten minutes.
        log.writeText(old.repeat(15_000))
        StoreDiagnostics.record(context, "install_started")
        assertEquals(1, log.readLines().filter { it.isNotEmpty() }.size)
    }
}
