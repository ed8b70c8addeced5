/*
 * Starts a local ApiServer and points ApiClient at it, then lets the compose rule start
 * MainActivity and dumps the first screen. It prints every text in the semantics tree, level by
 * level, and saves a PNG of the window's decor view. The server starts in a property initializer,
 * which runs before the rule launches the activity, so the app's first requests can reach it. It
 * is stopped only at the end of start.
 */
package info.dornezo.xianzhi

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import info.dornezo.xianzhi.data.network.ApiClient
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import stubs.server.ApiServer
import java.io.File

/**
 * The README's start command: runs the API stand-in on a local port, then starts MainActivity under
 * Robolectric, prints the texts of the first screen and saves it as target/start-screen.png.
 * Not part of the test run (surefire excludes it); `-Dtest=StartApp` runs it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    /**
     * The port is 0 unless -Dport is set; with 0 the system picks a free port, which is then read
     * back from it.port.
     */
    private val server = ApiServer(Integer.getInteger("port", 0)).start()
        .also { ApiClient.baseUrl = "http://localhost:${it.port}" }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        println("API stand-in: http://localhost:${server.port}")
        rule.waitForIdle()
        // Walks the unmerged tree breadth-first. Each step yields all children of the previous
        // level, and ifEmpty returning null ends the sequence after the deepest level.
        val texts = rule.onRoot(useUnmergedTree = true).fetchSemanticsNode().let { root ->
            generateSequence(listOf(root)) { level -> level.flatMap { it.children }.ifEmpty { null } }
                .flatten()
                .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { text -> text.text } }
                .toList()
        }
        println("First screen shows:")
        texts.forEach { println("  $it") }
        val file = File("target/start-screen.png")
        val view = rule.activity.window.decorView
        // The bitmap takes the decor view's current size. NATIVE graphics mode makes drawing
        // produce real pixels.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        // Drawing happens on the UI thread, which owns the view.
        rule.runOnUiThread { view.draw(Canvas(bitmap)) }
        // The path is relative to the working directory, so target must already exist. PNG is
        // lossless, so the quality value has no effect.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
        server.stop()
    }
}
