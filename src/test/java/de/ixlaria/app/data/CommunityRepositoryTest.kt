/*
 * Checks community and profile behaviour against Firestore through the repositories from
 * ServiceLocator. Each test makes fresh accounts and filters results by their uid or nickname, so
 * data from other tests in the same backend does not disturb the assertions. The first test
 * changes a nickname over a merged profile field, then posts, deletes and tries to join the
 * deleted post. The second test checks the people list, the newest-first order of posts and the
 * notifier's cap on counted posts, running notifier.check once beforehand so later posts count as
 * new.
 */
package de.ixlaria.app.data

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import de.ixlaria.app.ServiceLocator
import de.ixlaria.app.signIn
import de.ixlaria.app.newAccount
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The database rules the repositories rest on, through the app's own repositories. */
@RunWith(AndroidJUnit4::class)
class CommunityRepositoryTest {
    private val auth = ServiceLocator.auth
    private val community = ServiceLocator.community

    /**
     * Creates an account with newAccount and returns the profile auth then holds; the !! throws if
     * no user is signed in afterwards.
     */
    private suspend fun account(nick: String): UserProfile {
        newAccount(nick)
        return auth.user.value!!
    }

    @Test
    fun aNicknameChangeKeepsOtherProfileFieldsAndJoiningADeletedPostFails() = runBlocking {
        val me = account("Paula")
        val doc = FirebaseFirestore.getInstance().collection("users").document(me.uid)
        // The merge adds a field without replacing the document, so the later read shows whether
        // the nickname change left other fields in place.
        doc.set(mapOf("city" to "Köpenick"), SetOptions.merge()).await()
        auth.setNickname("Paula K.")
        val stored = doc.get().await()
        assertEquals("Paula K.", stored.getString("nickname"))
        assertEquals("Köpenick", stored.getString("city"))

        community.create(Board.RIDES, mapOf("match" to "Union – Hertha", "seats" to "2"), auth.user.value!!)
        val post = community.observe(Board.RIDES).first().single { it.authorUid == me.uid }
        community.delete(Board.RIDES, post)
        // runCatching turns the expected failure into a value; the assertion also needs
        // authErrorText to give non-blank text for it.
        val failure = runCatching { community.toggleJoin(Board.RIDES, post, auth.user.value!!) }.exceptionOrNull()
        assertTrue(failure != null && authErrorText(failure).isNotBlank())
    }

    @Test
    fun postsComeNewestFirstPeopleSortedAndTheNotifierReadsAtMostThirty() = runBlocking {
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val zoe = account("zoe")
        val max = account("Max")
        // Only the two new nicknames are kept because other accounts may already exist; the
        // caller's own uid must be left out of the result.
        assertEquals(listOf("Max"), community.people(zoe.uid).filter { it.nickname in setOf("Max", "zoe") }.map { it.nickname })
        ServiceLocator.notifier.check() // first run: markers only
        signIn(zoe.email!!)
        repeat(31) { i ->
            Thread.sleep(2)
            community.create(Board.MEETUPS, mapOf("match" to "Spiel $i", "place" to "Kiez", "time" to "12 Uhr"), auth.user.value!!)
        }
        val shown = community.observe(Board.MEETUPS).first().filter { it.authorUid == zoe.uid }.map { it.str("match") }
        // All 31 posts come back, the last created first, so the expected list runs from 30 down
        // to 0.
        assertEquals((30 downTo 0).map { "Spiel $it" }, shown)

        signIn(max.email!!)
        // Run as the second account after the first posted 31 times; the text must report 30, the
        // most the notifier counts.
        ServiceLocator.notifier.check()
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("30 neue Beiträge, zuletzt von zoe", n.extras.getCharSequence(Notification.EXTRA_TEXT))
    }
}
