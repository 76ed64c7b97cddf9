/*
 * Checks under Robolectric which APK and partial-download files EvaStorageCleanup counts and
 * deletes, and the store's storage-size text. Each test writes zero-filled files with a chosen
 * size and age, then compares retainedBytes and each cleanup Result against sums of those sizes
 * and checks which files and folders are left on disk.
 */
package tv.eva.app

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Application
import android.os.Build
import android.os.Environment
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import tv.eva.app.store.ui.formatStoreStorageSize

/**
 * Milliseconds in a minute; every age below is a multiple of it.
 */
private const val MINUTE = 60_000L

@RunWith(RobolectricTestRunner::class)
class EvaStorageCleanupTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Writes [bytes] zero bytes at [path], creating parent folders, and sets the modification time
     * [ageMs] back; the 48-hour default is past both the one-day and ten-minute limits, and a
     * negative age lies in the future.
     */
    private fun file(dir: File, path: String, bytes: Int, ageMs: Long = 48 * 60 * MINUTE) = File(dir, path).apply {
        parentFile!!.mkdirs()
        writeBytes(ByteArray(bytes))
        setLastModified(System.currentTimeMillis() - ageMs)
    }

    /**
     * Pairs a result with its freedBytes so one assertEquals checks both.
     */
    private fun EvaStorageCleanup.Result.withFreed() = this to freedBytes

    @Test fun filesCountedPartAgesAndEmptyFoldersPruned() {
        val files = context.filesDir
        val downloads = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!
        file(files, "store/apks/a/4/app.apk", 1000)
        file(files, "store/apks/b/2/app.apk.part", 300, ageMs = 25 * 60 * MINUTE)
        val hoursOld = listOf(file(files, "store/apks/c/3/app.apk.part", 200, 120 * MINUTE), file(files, "updates/EVA-TV-2.apk.part", 100, 120 * MINUTE))
        file(files, "store/apks/x/y/z/APP.APK", 50)
        file(files, "updates/eva-tv-1.2.apk", 400)
        file(downloads, "eva-tv-9.apk", 500)
        val notOurs = listOf("store/apks/a/4/app.apk.identity", "store/apks/d/other.apk", "updates/notes.apk", "updates/sub/eva-tv-3.apk")
            .map { file(files, it, 10) } + file(downloads, "app.apk", 30)
        // 2550 = 1000 + 300 + 200 + 100 + 50 + 400 + 500, including the deeper x/y/z folder and
        // the upper-case APP.APK; the five notOurs files add nothing.
        assertEquals(2550L, EvaStorageCleanup.retainedBytes(context))

        // The start keeps parts younger than a day.
        assertEquals(EvaStorageCleanup.Result(2550, 300, 5, 0) to 2250L, EvaStorageCleanup.cleanupOnStartup(context).withFreed())
        // Startup removed five files, 1000 + 300 + 50 + 400 + 500 = 2250 with the 25-hour part
        // among them, so the two 2-hour parts are the 300 bytes left.
        assertTrue((hoursOld + notOurs).all { it.exists() })
        assertFalse(File(files, "store/apks/a/4/app.apk").exists() || File(files, "store/apks/b").exists() || File(files, "store/apks/x").exists())
        assertEquals(300L, EvaStorageCleanup.retainedBytes(context))

        // The forced cleanup keeps parts younger than ten minutes; a future time counts as age zero.
        val fresh = listOf(file(files, "store/apks/e/1/app.apk.part", 40, 5 * MINUTE), file(files, "store/apks/f/1/app.apk.part", 60, -60 * MINUTE))
        // 400 = the 300 left + 40 + 60; deleting the two 2-hour parts frees 300 and leaves the 100
        // of the fresh parts.
        assertEquals(EvaStorageCleanup.Result(400, 100, 2, 0) to 300L, EvaStorageCleanup.cleanupNow(context).withFreed())
        assertTrue(fresh.all { it.exists() } && hoursOld.none { it.exists() } && !File(files, "store/apks/c").exists())

        // Files that grew between the two measurements never give a negative freed size.
        assertEquals(0L, EvaStorageCleanup.Result(100, 120, 0, 0).freedBytes)
    }

    @Test fun legacyCopiesCleanedOnlyUpToAndroid6() {
        // Granted first, so at the runner's default SDK level nothing is counted or deleted even
        // with the permission.
        shadowOf(context).grantPermissions(WRITE_EXTERNAL_STORAGE)
        val public = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        val deleted = listOf(file(public, "EvaStore/a.apk", 100), file(public, "EvaStore/c.part", 60, 60 * MINUTE))
        val kept = listOf(file(public, "EvaStore/b.part", 50, 5 * MINUTE), file(public, "EvaStore/readme.txt", 10), file(public, "EvaTV/eva-tv-1.apk", 70))
        assertEquals(EvaStorageCleanup.Result(0, 0, 0, 0), EvaStorageCleanup.cleanupLegacyStoreCopies(context))
        assertEquals(0L, EvaStorageCleanup.retainedBytes(context))
        assertTrue((deleted + kept).all { it.exists() })

        val sdk = Build.VERSION.SDK_INT
        // At Android 6 retainedBytes counts 100 + 60 + 50 + 70 = 280 without readme.txt, while the
        // cleanup measures only EvaStore: 210 before, 50 after for the five-minute b.part. SDK_INT
        // is a shared static, hence the finally.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.M)
        try {
            assertEquals(280L, EvaStorageCleanup.retainedBytes(context))
            assertEquals(EvaStorageCleanup.Result(210, 50, 2, 0) to 160L, EvaStorageCleanup.cleanupLegacyStoreCopies(context).withFreed())
            assertTrue(deleted.none { it.exists() } && kept.all { it.exists() })
            // Without the permission the legacy folders count for nothing.
            shadowOf(context).denyPermissions(WRITE_EXTERNAL_STORAGE)
            assertEquals(0L, EvaStorageCleanup.retainedBytes(context))
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }

    /**
     * Below one megabyte sizes round to whole kilobytes (1023 → 1, 1536 → 2, 1,048,575 → 1024);
     * one decimal is shown below 100 MB (104,333,312 → 99.5), whole megabytes from 100 up with no
     * larger unit, and negative sizes show 0.
     */
    @Test fun storageSizeFormat() {
        assertEquals(
            listOf("0 Б", "0 Б", "1 КБ", "2 КБ", "1024 КБ", "1.0 МБ", "5.0 МБ", "99.5 МБ", "100 МБ", "1536 МБ"),
            listOf(0L, -5, 1023, 1536, 1_048_575, 1_048_576, 5_242_880, 104_333_312, 104_857_600, 1_610_612_736).map(::formatStoreStorageSize),
        )
    }
}
