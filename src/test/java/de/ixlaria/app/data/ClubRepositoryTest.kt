package de.ixlaria.app.data

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.ListenableWorker.Result
import androidx.work.testing.TestListenableWorkerBuilder
import de.ixlaria.app.ServiceLocator
import de.ixlaria.stubs.StandInServer
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

/** Club refresh through SyncWorker against the local stand-in server. */
@RunWith(AndroidJUnit4::class)
class ClubRepositoryTest {
    private val site = Files.createTempDirectory("site").toFile()
    private val server = StandInServer(site)
    private val repo get() = ServiceLocator.club

    @Before fun start() {
        File("stubs/site").copyRecursively(site)
        System.setProperty("ixlaria.clubBase", server.start().baseUrl)
    }

    @After fun stop() = server.stop()

    private fun sync() = runBlocking {
        TestListenableWorkerBuilder<SyncWorker>(ApplicationProvider.getApplicationContext()).build().doWork()
    }

    @Test fun failedPageKeepsItsListAndIsNamed() {
        assertEquals(Result.success(), sync())
        val press = repo.data.value.press
        assertEquals(3, press.size)
        File(site, "de/presseschau-XMpb").delete()
        File(site, "de/index.html").run { writeText(readText().replace("Weihnachtssingen im Stadion", "Neujahrssingen")) }
        assertEquals(Result.success(), sync())
        assertEquals(press, repo.data.value.press)
        assertTrue(repo.data.value.news.any { it.title == "Neujahrssingen" })
        assertEquals("Nicht aktualisiert: Presseschau", repo.error.value)
    }

    @Test fun failedStartPageKeepsDataAndRetries() {
        assertEquals(Result.success(), sync())
        val before = repo.data.value
        File(site, "de/index.html").delete()
        assertEquals(Result.retry(), sync())
        assertEquals(before, repo.data.value)
        assertTrue(repo.error.value!!.contains("fehlgeschlagen"))
    }
}
