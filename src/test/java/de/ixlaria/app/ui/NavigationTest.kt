/*
 * Launches MainActivity with a freshly registered account and an intent carrying EXTRA_ROUTE, then
 * walks the whole home screen. The route must open its board at once, the activity must ask for
 * the notification permission, and back must return to the greeting. Each home spot must then open
 * a screen showing its title and come back. ixlaria.clubBase points at a server on stubs/site for
 * the screens that load club content.
 */
package de.ixlaria.app.ui

import android.Manifest
import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import de.ixlaria.app.MainActivity
import de.ixlaria.app.ServiceLocator
import de.ixlaria.stubs.StandInServer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class NavigationTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * onFirst because a title may sit on several nodes; assertExists fails only when none has it.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text).onFirst().assertExists()
    private fun back() = compose.onNodeWithContentDescription("Zurück").performClick()

    @Test
    fun aRouteIntentOpensItsBoardAndEverySpotOpensItsScreen() {
        val server = StandInServer(File("stubs/site")).start()
        System.setProperty("ixlaria.clubBase", server.baseUrl)
        runBlocking { ServiceLocator.auth.register("nora-${System.nanoTime()}@example.org", "geheim1", "Nora") }
        val tap = Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_ROUTE, "rides")
        ActivityScenario.launch<MainActivity>(tap).use { scenario ->
            shows("Mitfahrgelegenheit")
            scenario.onActivity {
                // The only permission asked on this launch must be POST_NOTIFICATIONS.
                assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(it).lastRequestedPermission.requestedPermissions)
            }
            back()
            shows("Eisern, Nora!")
            // Each pair is a home spot's label and the title its screen shows; back after each
            // keeps the next click on the home screen.
            listOf(
                "SPIELPLAN" to "Spielplan", "UNION NEWS" to "Union News", "PRESSE" to "Presseschau",
                "LIEDERBUCH" to "Liederbuch", "FOTOS" to "Fotos", "STADION" to "Stadion",
                "TICKETS" to "Tickets", "TREFFPUNKT" to "Treffpunkt", "MITFAHREN" to "Mitfahrgelegenheit",
                "HISTORIE" to "Historie", "KONTO" to "Konto",
            ).forEach { (spot, title) ->
                compose.onNodeWithText(spot).performClick()
                shows(title)
                back()
            }
            compose.onNodeWithText("LIEDERBUCH").performClick()
            compose.onNodeWithText("Eisern am Morgen").performClick()
            shows("Lied 1")
            // Two backs: from the song to the songbook, then to home.
            back(); back()
            compose.onNodeWithText("HISTORIE").performClick()
            compose.onNodeWithText("1991/92").performClick()
            shows("Saison 1991/92")
        }
        // The notification permission is asked once only.
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.onActivity { assertNull(shadowOf(it).lastRequestedPermission) }
        }
        server.stop()
    }
}
