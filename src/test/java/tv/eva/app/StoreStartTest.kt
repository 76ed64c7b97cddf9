package tv.eva.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowMemoryMappedFileDataSource::class, RealSigningInfoShadow::class], qualifiers = "w960dp-h540dp-land-television-mdpi")
class StoreStartTest {
    /**
     * Order 0 starts the server before the activity rule launches MainActivity.
     */
    @get:Rule(order = 0) val host = StoreTestHost()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test fun startShowsTheCatalogFromTheServer() {
        rule.waitUntil(20_000) { rule.onAllNodesWithText("Кадр Плеер").fetchSemanticsNodes().isNotEmpty() }
        for (name in listOf("Эфир ТВ", "Волна Радио")) {
            rule.waitUntil(5_000) { rule.onAllNodesWithText(name, substring = true).fetchSemanticsNodes().isNotEmpty() }
        }
    }
}
