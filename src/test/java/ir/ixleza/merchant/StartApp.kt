/*
 * A Robolectric test that starts the app against the stub server. It captures the rendered window
 * as a PNG and every semantic text string as a text file under target. It also prints the text,
 * giving a snapshot of the first screen.
 */
package ir.ixleza.merchant

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.SemanticsMatcher
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The program's start as its host does it (README): Robolectric creates the Application from the
 * manifest and launches MainActivity against the server stand-in, then the window is written to
 * target/start.png and the text on it to target/start.txt.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    /**
     * An empty compose rule, because ActivityScenario launches the activity. The rule is only used
     * to wait for idle and to query semantics.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        val server = AppHarness.startServer()
        // `finally` stops the stub server even when the launch, the capture or the file writing
        // throws.
        try {
            ActivityScenario.launch(MainActivity::class.java).use { scenario ->
                compose.waitForIdle()
                // Gives the app time for work that compose idling doesn't track, then waits for
                // idle again before capturing.
                Thread.sleep(1500)
                compose.waitForIdle()
                scenario.onActivity { a ->
                    val root = a.window.decorView
                    // `coerceAtLeast(1)` avoids a zero-sized bitmap, which createBitmap rejects,
                    // if the decor view hasn't been laid out.
                    val bmp = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
                    root.draw(Canvas(bmp))
                    File("target").mkdirs()
                    File("target/start.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
                }
                // The unmerged tree reports each Text node separately. A node's text list is
                // flattened, so a node holding several strings adds one line per string.
                val texts = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true).fetchSemanticsNodes()
                    .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } }
                File("target/start.txt").writeText(texts.joinToString("\n"))
                println("start: wrote target/start.png and target/start.txt\n" + texts.joinToString("\n"))
            }
        } finally {
            server.shutdown()
        }
    }
}
