/*
 * Runs SyncWorker.doWork directly against a local server that serves a temporary copy of
 * stubs/site, then checks ServiceLocator.club's data and error state after pages are deleted or
 * edited on disk. Before each test, start copies the pages and points ixlaria.clubBase at the
 * server; stop shuts the server down afterwards. One test also checks the Firestore public/club
 * mirror for a verified account. Another drives StadiumScreen through the compose rule and checks
 * the Intent its source link starts.
 */
package de.ixlaria.app.data

import android.app.Application
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.ListenableWorker.Result
import androidx.work.testing.TestListenableWorkerBuilder
import com.google.firebase.firestore.FirebaseFirestore
import de.ixlaria.app.ServiceLocator
import de.ixlaria.app.newAccount
import de.ixlaria.app.ui.screens.StadiumScreen
import de.ixlaria.app.ui.theme.IxlaRiaTheme
import de.ixlaria.stubs.StandInServer
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Club refresh through SyncWorker against the local stand-in server. */
@RunWith(AndroidJUnit4::class)
class ClubRepositoryTest {
    @get:Rule val rule = createComposeRule()
    /**
     * JUnit makes one instance per test method, so each test gets its own temp copy and file edits
     * never carry over.
     */
    private val site = Files.createTempDirectory("site").toFile()
    private val server = StandInServer(site)
    /**
     * These are getters rather than stored values, so each access reads the current
     * ServiceLocator.club and application.
     */
    private val repo get() = ServiceLocator.club
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    @Before fun start() {
        File("stubs/site").copyRecursively(site)
        // The base URL is set before any sync in the test runs.
        System.setProperty("ixlaria.clubBase", server.start().baseUrl)
    }

    @After fun stop() = server.stop()

    private fun sync() = runBlocking {
        // Builds the worker for the app context and calls doWork synchronously, returning its
        // Result.
        TestListenableWorkerBuilder<SyncWorker>(app).build().doWork()
    }

    @Test fun failedPageKeepsItsListAndIsNamed() {
        assertEquals(Result.success(), sync())
        val press = repo.data.value.press
        assertEquals(3, press.size)
        // Deleting the press page makes only that fetch fail, while the start page still loads
        // with a changed title.
        File(site, "de/presseschau-XMpb").delete()
        File(site, "de/index.html").run { writeText(readText().replace("Weihnachtssingen im Stadion", "Neujahrssingen")) }
        assertEquals(Result.success(), sync())
        assertEquals(press, repo.data.value.press)
        assertTrue(repo.data.value.news.any { it.title == "Neujahrssingen" })
        // The error names the page that was not refreshed, yet the worker still reports success.
        assertEquals("Nicht aktualisiert: Presseschau", repo.error.value)
    }

    @Test fun failedStartPageKeepsDataAndRetries() {
        assertEquals(Result.success(), sync())
        val before = repo.data.value
        File(site, "de/index.html").delete()
        // Without the start page, the worker asks for a retry and the whole data value stays as
        // before.
        assertEquals(Result.retry(), sync())
        assertEquals(before, repo.data.value)
        assertTrue(repo.error.value!!.contains("fehlgeschlagen"))
    }

    /**
     * The first sync after newAccount writes lastSync to public/club. The immediate second sync
     * advances the local lastSync but must leave the mirror at the first value.
     */
    @Test fun refreshIsMirroredForAVerifiedUserAtMostEverySixHours() = runBlocking {
        newAccount("Mira")
        val mirror = FirebaseFirestore.getInstance().collection("public").document("club")
        assertEquals(Result.success(), sync())
        val lastSync = repo.data.value.lastSync
        assertEquals(lastSync, mirror.get().await().getLong("lastSync"))
        assertEquals(Result.success(), sync())
        assertTrue(repo.data.value.lastSync > lastSync)
        assertEquals(lastSync, mirror.get().await().getLong("lastSync"))
    }

    @Test fun stadiumScreenRefreshesAndOpensSource() {
        sync()
        rule.setContent { IxlaRiaTheme { StadiumScreen {} } }
        rule.onNodeWithText("Anreise").assertExists()
        File(site, "de/stadion/an-der-alten-foersterei-uw2Y").run { writeText(readText().replace("Einlass", "Zum Einlass")) }
        rule.onNodeWithContentDescription("Aktualisieren").performClick()
        // Waits on the repository, not on Compose: the v1 test clock would run frames on the IO thread.
        val end = System.currentTimeMillis() + 10_000
        // Polls every 20 ms for up to 10 s until refreshing is false and the edited heading has
        // arrived. On timeout, the next assertion fails.
        while ((repo.refreshing.value || repo.data.value.stadium.none { it.heading == "Zum Einlass" }) &&
            System.currentTimeMillis() < end) Thread.sleep(20)
        rule.onNodeWithText("Zum Einlass").assertExists()
        // The source link sits at the end of the list, so it is scrolled into view before the
        // click.
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Quelle", substring = true))
        rule.onNodeWithText("Quelle", substring = true).performClick()
        // The link must start an activity whose data is the stadium page's URL on the local
        // server.
        assertEquals("${server.baseUrl}/de/stadion/an-der-alten-foersterei-uw2Y", shadowOf(app).nextStartedActivity.dataString)
    }
}
