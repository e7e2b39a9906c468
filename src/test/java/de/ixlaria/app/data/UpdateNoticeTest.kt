/*
 * Checks the update notice end to end. A version.json with versionCode 2 is served from a
 * temporary directory, and ixlaria.versionUrl points at it. The first checkInBackground must post
 * one notification whose text joins versionName and notes and whose tap opens the first apk URL.
 * The second run clears last_check so the check is not skipped, and it must post nothing while
 * state still reports Available.
 */
package de.ixlaria.app.data

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import de.ixlaria.app.ServiceLocator
import de.ixlaria.stubs.StandInServer
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class UpdateNoticeTest {
    @Test
    fun aNewerVersionIsAnnouncedOnce() = runBlocking {
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        val site = Files.createTempDirectory("site").toFile()
        site.resolve("version.json").writeText(
            """{"versionCode": 2, "versionName": "1.1", "apk": ["https://example.org/ixlaria-1.1.apk"], "notes": "Neu."}""",
        )
        val server = StandInServer(site).start()
        System.setProperty("ixlaria.versionUrl", server.baseUrl + "/version.json")
        val updates = ServiceLocator.updates

        // The assertion right after relies on checkInBackground having posted its notification by
        // the time it returns.
        updates.checkInBackground()
        val n = nm.allNotifications.single()
        assertEquals("Update für IxlaRia", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Version 1.1 kann heruntergeladen werden. Neu.", n.extras.getCharSequence(Notification.EXTRA_TEXT))
        assertEquals("https://example.org/ixlaria-1.1.apk", shadowOf(n.contentIntent).savedIntent.dataString)

        // The same version again, once the six hours have passed: no second notice.
        app.getSystemService(NotificationManager::class.java)!!.cancelAll()
        // commit writes synchronously, so the following check no longer finds last_check.
        app.getSharedPreferences("updates", Context.MODE_PRIVATE).edit().remove("last_check").commit()
        updates.checkInBackground()
        assertTrue(nm.allNotifications.isEmpty())
        // The state stays Available even though the second check shows no notice.
        assertTrue(updates.state.value is UpdateState.Available)
        server.stop()
    }
}
