/*
 * Drives StoreDownloadManager against StoreStandInServer and against per-test MockWebServer
 * instances that answer from a script. A download sits in filesDir/store/apks/<package>/<code>/ as
 * app.apk.part, next to app.apk.identity, which holds the card's SHA-256. Progress states arrive
 * through the download callback and are collected in order. Tests cover resuming with Range, a new
 * manager instance recovering a paused or finished download, retries after 416 and short bodies,
 * refusal of a wrong size or hash, and which client errors end at once.
 */
package tv.eva.app.store.install

import java.io.File
import java.io.IOException
import java.util.Collections
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.*
import okio.Buffer
import org.junit.After
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.eva.app.StoreTestHost
import tv.eva.app.store.download.*
import tv.eva.app.store.model.*
import tv.eva.app.store.repository.StoreRepository
import tv.eva.stubs.StoreStandInServer

@RunWith(RobolectricTestRunner::class)
class StoreDownloadManagerTest {
    @get:Rule val host = StoreTestHost()
    private val card: StoreApp by lazy { StoreRepository(host.context).loadApp(2) }
    private val bytes by lazy { StoreStandInServer.apk("tv.standin.kadr", 4).readBytes() }
    /**
     * The directory is keyed by package and by version code 4, the version that card 2 describes.
     */
    private val dir get() = File(host.context.filesDir, "store/apks/tv.standin.kadr/4")
    /**
     * Synchronized, since the callback and the MockWebServer dispatcher may run on threads other
     * than the test's.
     */
    private val progress = Collections.synchronizedList(mutableListOf<StoreDownloadState>())
    private val ranges = Collections.synchronizedList(mutableListOf<String?>())
    private var bad: MockWebServer? = null

    @After fun stopBad() { bad?.shutdown() }

    private fun download(app: StoreApp = card) = runBlocking { StoreDownloadManager(host.context).download(app) { progress += it } }

    /**
     * Imitates an interrupted download with the first length bytes of the real APK and an identity
     * file naming the card's hash, so the part counts as this card's.
     */
    private fun seedPart(length: Int) {
        dir.mkdirs()
        File(dir, "app.apk.part").writeBytes(bytes.copyOf(length))
        File(dir, "app.apk.identity").writeText(card.version.sha256)
    }

    /** A server of bad answers: the card's download redirects to /apk, which answers from [answers] in turn. */
    private fun badCard(vararg answers: () -> MockResponse, edit: (StoreApp) -> StoreApp = { it }): StoreApp {
        // Answers are used in order; once the queue is empty, each further /apk request gets 500.
        val queue = ArrayDeque(answers.toList())
        bad = MockWebServer().apply {
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse = synchronized(queue) {
                    // The redirect hop isn't recorded, so ranges holds only each /apk request's
                    // Range header, null when absent.
                    if (request.path == "/dl") return MockResponse().setResponseCode(302).setHeader("Location", "/apk")
                    ranges += request.getHeader("Range")
                    queue.removeFirstOrNull()?.invoke() ?: MockResponse().setResponseCode(500)
                }
            }
            start()
        }
        // Only downloadUrl changes; the card keeps its hash and size unless edit alters them.
        return edit(card.copy(downloadUrl = bad!!.url("/dl").toString()))
    }

    /**
     * Copies bytes[from, to) of the APK into a response body.
     */
    private fun body(from: Int = 0, to: Int = bytes.size) = Buffer().write(bytes.copyOfRange(from, to))

    @Test fun aPartFileResumesWithRangeAndAReadyApkIsRecovered() {
        val manager = StoreDownloadManager(host.context)
        seedPart(1000)
        // A part on disk is reported as a paused ERROR with 1000 of the total bytes, so the UI can
        // offer to continue.
        assertEquals(StoreDownloadState(StoreDownloadPhase.ERROR, 2, 1000, bytes.size.toLong(), "Загрузка приостановлена. Повторите, чтобы продолжить."),
            manager.recoveryState(card))
        val file = download()
        assertTrue(file.readBytes().contentEquals(bytes))
        val server = StoreStandInServer.server!!
        // Drains the recorded requests without waiting and keeps the last APK fetch.
        val apkRequest = generateSequence { server.takeRequest(0, TimeUnit.SECONDS) }.last { it.path!!.startsWith("/apks/") }
        assertEquals("bytes=1000-", apkRequest.getHeader("Range"))
        // a resume asks for the redirect with HEAD, so it is not counted as a new download
        assertEquals(0L, StoreStandInServer.downloads(2))
        assertEquals(listOf("Подготовка", "Скачивание", "Проверка APK", "Готово к установке"), progress.map { it.message }.distinct())
        // The first DOWNLOADING state starts at 1000 bytes, not zero.
        assertEquals(1000L, progress.first { it.phase == StoreDownloadPhase.DOWNLOADING }.downloadedBytes)

        // leaving and reopening the card: a new manager finds the ready APK, and a deleted one asks for a new download
        val ready = StoreDownloadManager(host.context).recoveryState(card)!!
        assertEquals(StoreDownloadPhase.READY to file.absolutePath, ready.phase to ready.readyFilePath)
        assertTrue(StorePendingInstallPolicy.belongsTo(ready, 2) && !StorePendingInstallPolicy.belongsTo(ready, 1))
        assertEquals(ready, StorePendingInstallPolicy.reconcileReadyFile(ready))
        file.delete()
        // With the file deleted, recoveryState finds nothing, while reconcileReadyFile turns the
        // kept READY state into an ERROR that asks for a new download.
        assertNull(manager.recoveryState(card))
        val gone = StorePendingInstallPolicy.reconcileReadyFile(ready)
        assertEquals(StoreDownloadPhase.ERROR, gone.phase)
        assertEquals("Загруженный APK удален. Нажмите «Повторить», чтобы скачать его заново.", gone.message)
    }

    @Test fun a416RestartsFromZeroAndAShortAnswerIsResumed() {
        val half = bytes.size / 2
        val app = badCard(
            { MockResponse().setResponseCode(416) },
            { MockResponse().setBody(body(to = half)) },
            { MockResponse().setResponseCode(206).setHeader("Content-Range", "bytes $half-${bytes.size - 1}/${bytes.size}").setBody(body(from = half)) },
        )
        seedPart(100)
        assertTrue(download(app).readBytes().contentEquals(bytes))
        // The 100 seeded bytes are requested with bytes=100-. The 416 answer drops the part, so
        // the next request has no Range and gets only the first half. The third request resumes
        // from half with a 206 and a matching Content-Range.
        assertEquals(listOf("bytes=100-", null, "bytes=$half-"), ranges)
        val messages = progress.map { it.message }
        // The messages count reconnects and retries out of 3, and attempts 2 and 3 were both used.
        assertTrue(messages.containsAll(listOf("Повторное подключение 2/3", "Повторная попытка 2/3", "Повторное подключение 3/3", "Повторная попытка 3/3")))
    }

    @Test fun aWrongSizeOrHashIsRefusedAndClientErrorsAreNotRetried() {
        val full = { MockResponse().setBody(body()) }
        // The card claims one byte less than the server sends, and one full body is queued for
        // each attempt.
        val small = badCard(full, full, full) { it.copy(version = it.version.copy(sizeBytes = bytes.size - 1L)) }
        assertEquals("Сервер вернул APK другого размера", assertThrows(IOException::class.java) { download(small) }.message)
        // A shorter part may remain, but never the whole body, and no app.apk is produced.
        assertTrue(File(dir, "app.apk.part").length() < bytes.size && !File(dir, "app.apk").exists())
        bad!!.shutdown(); ranges.clear()

        val otherHash = badCard(full, full, full) { it.copy(version = it.version.copy(sha256 = "ab".repeat(32))) }
        assertEquals("Проверка SHA-256 не пройдена. Повторяем загрузку.", assertThrows(IOException::class.java) { download(otherHash) }.message)
        // Every attempt starts from zero because a failed hash discards the part, which the next
        // line confirms on disk.
        assertEquals(listOf<String?>(null, null, null), ranges)
        assertFalse(File(dir, "app.apk.part").exists() || File(dir, "app.apk").exists())

        // Exactly one request per code means no retry; only 404 and 409 surface as
        // StoreDownloadStaleCardException.
        for (code in listOf(400, 401, 403, 404, 409)) {
            // The previous server is stopped here because stopBad shuts down only the last one
            // assigned to bad.
            bad!!.shutdown(); ranges.clear()
            val error = assertThrows(StoreDownloadHttpException::class.java) { download(badCard({ MockResponse().setResponseCode(code) })) }
            assertEquals(code, error.code)
            assertEquals(code in setOf(404, 409), error is StoreDownloadStaleCardException)
            assertEquals(1, ranges.size)
        }
    }
}
