// The device stand-in's start: runs the store as a TV would, under Robolectric, against the stand-in server.
// `mvn -B test -Dtest=StoreStart` (README, "Start the app") starts the stand-in server and MainActivity, waits for the
// catalog, prints the screen's texts and writes target/store-screen.png. The name does not end in Test, so the normal
// `mvn -B test` leaves it out.
package tv.eva.stubs

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowStatFs
import tv.eva.app.MainActivity

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class StoreStart {
    /** What the TV gives the app before the launcher opens it: the server, WorkManager's start-up provider, storage. */
    @get:Rule(order = 0) val device = object : ExternalResource() {
        override fun before() {
            StoreStandInServer.start()
            val context = ApplicationProvider.getApplicationContext<Context>()
            Robolectric.setupContentProvider(InitializationProvider::class.java, "${context.packageName}.androidx-startup")
            ShadowStatFs.registerStats(context.filesDir, 1_000_000, 500_000, 500_000)
        }

        override fun after() = StoreStandInServer.stop()
    }

    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        println("Stand-in store server: ${System.getProperty("eva.store.server_url")}")
        val names = StoreStandInServer.releases().map { it.app.getString("name") }
        // The catalog is in when the cards are shown and the status line (loading, cache, error) is gone.
        rule.waitUntil(30_000) {
            rule.onAllNodesWithText(names.first(), substring = true).fetchSemanticsNodes().isNotEmpty() &&
                rule.onAllNodesWithTag("store-status").fetchSemanticsNodes().isEmpty()
        }
        // Icons and banners come from the server too; wait until it has been quiet for a moment.
        var served = -1
        rule.waitUntil(15_000) {
            val now = StoreStandInServer.server!!.requestCount
            (now == served).also { Thread.sleep(300); served = now }
        }
        rule.waitForIdle()

        println("Store screen texts:")
        rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach { printTexts(it, "") }

        val window = rule.activity.window
        val bitmap = Bitmap.createBitmap(window.decorView.width, window.decorView.height, Bitmap.Config.ARGB_8888)
        var result = -1
        PixelCopy.request(window, bitmap, { result = it }, Handler(Looper.getMainLooper()))
        shadowOf(Looper.getMainLooper()).idle()
        check(result == PixelCopy.SUCCESS) { "PixelCopy failed: $result" }
        val out = File("target/store-screen.png").apply { parentFile?.mkdirs() }
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot ${bitmap.width}x${bitmap.height}: ${out.absolutePath}")
    }

    private fun printTexts(node: SemanticsNode, indent: String) {
        val texts = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text?.takeIf { it.isNotEmpty() })
        if (texts.isNotEmpty()) println(indent + texts.joinToString(" | "))
        node.children.forEach { printTexts(it, if (texts.isNotEmpty()) "$indent  " else indent) }
    }
}
