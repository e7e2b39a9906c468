package de.ixlaria.app

import android.graphics.Bitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.core.view.drawToBitmap
import androidx.test.ext.junit.runners.AndroidJUnit4
import de.ixlaria.stubs.StandInServer
import java.io.File
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command (`mvn -q test -Dtest=AppStart`): the stand-in server from stubs/
 * serves the club pages, version.json and the photo share, the URL settings point at it,
 * Robolectric creates IxlaRiaApp and MainActivity from the manifest as Android would; once the
 * screen is idle it is saved as target/screen.png and its texts are printed.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class AppStart {
    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        app.onNodeWithText("Einloggen").assertExists() // first start: the sign-in gate
        val png = File("target/screen.png")
        png.outputStream().use { app.activity.window.decorView.drawToBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${png.absolutePath}\nTexts on the screen:")
        printTexts(app.onRoot(useUnmergedTree = true).fetchSemanticsNode())
    }

    private fun printTexts(node: SemanticsNode) {
        val c = node.config
        (c.getOrNull(SemanticsProperties.EditableText)?.let { listOf("[$it]") }
            ?: c.getOrNull(SemanticsProperties.Text)?.map { it.text })?.forEach { println("  $it") }
        node.children.forEach(::printTexts)
    }

    companion object {
        @BeforeClass @JvmStatic
        fun startServer() {
            val server = StandInServer(File("stubs/site")).start()
            System.setProperty("ixlaria.clubBase", server.baseUrl)
            System.setProperty("ixlaria.uploadBase", server.baseUrl + server.uploadPath)
            System.setProperty("ixlaria.photoBase", server.baseUrl + server.publicPath)
            System.setProperty("ixlaria.versionUrl", server.baseUrl + "/version.json")
            println("Stand-in server: ${server.baseUrl}")
        }
    }
}
