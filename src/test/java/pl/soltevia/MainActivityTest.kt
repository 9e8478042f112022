/*
 * Robolectric Compose test that launches MainActivity at a 1000×1250 dp tablet size with native
 * graphics. It checks that the ward, room and patient text appear, then draws the window into a
 * bitmap and writes it out as a PNG.
 */
package pl.soltevia

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsDisplayed
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The start: MainActivity shows the board of demo-ward.json (tablet size); the README start command saves its screen. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1000dp-h1250dp")
class MainActivityTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun startsOnTheDemoBoard() {
        rule.onNodeWithText("Oddział Chirurgii Ogólnej", substring = true).assertIsDisplayed()
        rule.onNodeWithText("Sala 1").assertIsDisplayed()
        // The name is matched as a substring and may appear in several nodes, so the check counts
        // matches instead of asserting one displayed node.
        assertTrue(rule.onAllNodesWithText("Halina Modrzejewska", substring = true).fetchSemanticsNodes().isNotEmpty())
        val view = rule.activity.window.decorView
        val screen = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(screen))
        // The path is relative to the test's working directory; PNG is lossless, so the quality
        // value of 100 has no effect.
        File("target/tablica.png").outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
