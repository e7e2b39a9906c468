/*
 * Drives NotifyWorker through WorkManager's test driver while switching between accounts on one
 * device, and checks which board events produce a notification. runNotifyWorker clears earlier
 * notifications, forces the unique periodic work to run, polls until it leaves RUNNING and returns
 * what was posted. Each call therefore shows only that run's notifications. The markers it keeps
 * persist between runs and accounts, so a repeated run over unchanged data must post nothing.
 * ixlaria.versionUrl points at a server on stubs/site before the first run.
 */
package de.ixlaria.app.data

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import de.ixlaria.app.MainActivity
import de.ixlaria.app.ServiceLocator
import de.ixlaria.app.signIn
import de.ixlaria.app.newAccount
import de.ixlaria.stubs.StandInServer
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Board notifications from NotifyWorker, run through WorkManager as the app schedules it. */
@RunWith(AndroidJUnit4::class)
class NotifierTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val nm = shadowOf(app.getSystemService(NotificationManager::class.java))

    /** Runs the app's periodic "board-notify" work once and returns the notifications it posted. */
    private fun runNotifyWorker(): List<Notification> {
        app.getSystemService(NotificationManager::class.java)!!.cancelAll()
        Thread.sleep(5) // posts written before and after a run get distinct times
        val wm = WorkManager.getInstance(app)
        // single requires exactly one work entry under the unique name board-notify; none or
        // several fail here.
        val id = wm.getWorkInfosForUniqueWork("board-notify").get().single().id
        // Marking the constraints and the period delay as met lets the test driver start the
        // periodic work at once.
        WorkManagerTestInitHelper.getTestDriver(app)!!.run { setAllConstraintsMet(id); setPeriodDelayMet(id) }
        // Polls every 10 ms until the state is anything other than RUNNING.
        while (wm.getWorkInfoById(id).get()!!.state == WorkInfo.State.RUNNING) Thread.sleep(10)
        Thread.sleep(5)
        return nm.allNotifications
    }

    /**
     * Formats each notification as "title | text" so a whole run compares as one list of strings.
     */
    private fun List<Notification>.texts() = map {
        "${it.extras.getString(Notification.EXTRA_TITLE)} | ${it.extras.getCharSequence(Notification.EXTRA_TEXT)}"
    }

    @Test
    fun newPostsAndNewParticipantsNotifyOnceAndOpenTheirBoard() = runBlocking {
        val server = StandInServer(File("stubs/site")).start()
        System.setProperty("ixlaria.versionUrl", server.baseUrl + "/version.json")
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val community = ServiceLocator.community
        // Two accounts on one device share its markers: Ben's first run only sets them.
        val ben = newAccount("Ben")
        assertEquals(emptyList<String>(), runNotifyWorker().texts())
        val anna = newAccount("Anna")
        // The ride's author is the account just created, since newAccount leaves it signed in.
        community.create(Board.RIDES, mapOf("match" to "Union – Hertha", "seats" to "1"), ServiceLocator.auth.user.value!!)

        signIn(ben)
        assertEquals(listOf("Neu bei Mitfahrgelegenheit | Anna: Union – Hertha"), runNotifyWorker().texts())
        // A second run over the same data posts nothing because the markers already cover the
        // ride.
        assertEquals(emptyList<String>(), runNotifyWorker().texts())

        signIn(anna)
        val me = ServiceLocator.auth.user.value!!
        community.create(Board.TICKETS, mapOf("match" to "Union – Hertha"), me)
        community.create(Board.TICKETS, mapOf("match" to "Union – Bremen", "kind" to "search"), me)
        signIn(ben)
        // Two new ticket posts give one notification for the board, with the count and the latest
        // author.
        assertEquals(listOf("Neu bei Tickets | 2 neue Beiträge, zuletzt von Anna"), runNotifyWorker().texts())

        signIn(anna)
        assertEquals(emptyList<String>(), runNotifyWorker().texts()) // own posts don't notify
        signIn(ben)
        val ride = community.observe(Board.RIDES).first().single { it.authorNick == "Anna" }
        // The joining account is the first one; the ride's author is the one expected to be told.
        community.toggleJoin(Board.RIDES, ride, ServiceLocator.auth.user.value!!)

        signIn(anna)
        val joined = runNotifyWorker()
        assertEquals(listOf("Mitfahrgelegenheit | Ben fährt bei dir mit (Union – Hertha)"), joined.texts())
        assertEquals(emptyList<String>(), runNotifyWorker().texts())
        // savedIntent is the Intent inside the notification's PendingIntent; it must target
        // MainActivity and carry the board's route in EXTRA_ROUTE.
        val tap = shadowOf(joined.single().contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        assertEquals("rides", tap.getStringExtra(MainActivity.EXTRA_ROUTE))
        server.stop()
    }
}
