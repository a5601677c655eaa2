/*
 * A test entry point that boots MainActivity under Robolectric on a 411x891dp screen, after
 * starting a local BackendServer and pointing the app at it through system properties. An optional
 * claim property becomes a VIEW intent carrying a capture link, as a deep link would. Once the
 * compose tree no longer shows the wait text, it draws the window into a bitmap, saves it as a PNG
 * and prints every text found in the semantics tree.
 */
package app.rial.run

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.rial.sample.MainActivity
import app.rial.standin.BackendServer
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Starts the sample app under Robolectric against the backend stand-in, as Android would start it:
 * `mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false [-Dclaim=TOKEN]`.
 * Writes a PNG of the screen (target/screenshots/app.png) and prints the texts on it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val server = BackendServer(listOf(API_KEY))
        val url = server.start()
        // These are set before the activity launches, so the app starts with the local server's
        // URL and key. The same URL serves as both backend and claim API.
        System.setProperty("rial.baseUrl", url)
        System.setProperty("rial.claimApiUrl", url)
        System.setProperty("rial.apiKey", API_KEY)
        // A blank -Dclaim= counts as no claim, so the intent stays a plain launch.
        val claim = System.getProperty("claim")?.takeIf { it.isNotBlank() }
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        claim?.let { intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse("https://claims.rial.example/capture/$it")) }
        println("Backend stand-in at $url${claim?.let { ", claim link for $it" } ?: ""}")
        try {
            ActivityScenario.launch<MainActivity>(intent).use { scenario ->
                compose.waitUntil(10_000) { texts().none { it == "Please wait…" } }
                val png = File(System.getProperty("png") ?: "target/screenshots/app.png").absoluteFile
                scenario.onActivity { activity ->
                    val view = activity.window.decorView
                    // The decor view is drawn at the configured size. At xhdpi (density 2) that is
                    // 822x1782 px.
                    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                    view.draw(Canvas(bitmap))
                    png.parentFile?.mkdirs()
                    png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                }
                println("Screen saved to $png")
                println("Texts on the screen:")
                texts().filter { it.isNotBlank() }.forEach { println("  $it") }
            }
        } finally {
            server.stop()
        }
    }

    private fun texts(): List<String> {
        // It walks the unmerged tree depth-first, taking each node's editable text and its joined
        // text parts, so field contents and labels both appear, each parent before its children.
        fun collect(node: SemanticsNode): List<String> =
            listOfNotNull(
                node.config.getOrNull(SemanticsProperties.EditableText)?.text,
                node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text },
            ) + node.children.flatMap(::collect)
        return collect(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
    }

    private companion object {
        const val API_KEY = "rial_run_key_0001"
    }
}
