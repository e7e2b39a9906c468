/*
 * Tests BoardScreen on its own under createComposeRule, switching the signed-in account with
 * signIn while the screen stays composed, so each step sees the live board as another user. user
 * creates an account through newAccount, verified unless stated, and returns its mail for later
 * login. The account created last is the one signed in when setContent runs. fill types into
 * required fields, and waitFor can also wait for a text to disappear.
 */
package de.ixlaria.app.ui

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import de.ixlaria.app.signIn
import de.ixlaria.app.newAccount
import de.ixlaria.app.ui.screens.BoardScreen
import de.ixlaria.app.ui.screens.meetupsSpec
import de.ixlaria.app.ui.screens.ridesSpec
import de.ixlaria.app.ui.screens.ticketsSpec
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class BoardTest {
    @get:Rule val rule = createComposeRule()

    private fun user(nick: String, verified: Boolean = true) = runBlocking { newAccount(nick, verified) }

    private fun login(mail: String) = runBlocking { signIn(mail) }

    /**
     * With shown = false it waits until no node has the text; either way it gives up after ten
     * seconds.
     */
    private fun waitFor(text: String, shown: Boolean = true) = rule.waitUntil(10_000) {
        rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() == shown
    }

    private fun fill(vararg pairs: Pair<String, String>) =
        pairs.forEach { (label, value) -> rule.onNodeWithText("$label *").performTextInput(value) }

    @Test
    fun rideIsPostedAndJoinedUpToItsSeats() {
        val ben = user("Ben"); val carl = user("Carl"); val anna = user("Anna")
        rule.setContent { BoardScreen(ridesSpec, {}, {}) }
        rule.onNodeWithText("Fahrt anbieten", useUnmergedTree = true).performClick()
        rule.onNodeWithText("Veröffentlichen").performClick()
        // Publishing the empty form lists every missing required field in one message instead of
        // posting.
        rule.onNodeWithText("Bitte ausfüllen: Spiel, Abfahrt von, Freie Plätze").assertExists()
        // One free seat, so after the first passenger joins the ride is full for everyone else.
        fill("Spiel" to "Union – Bochum", "Abfahrt von" to "Köpenick", "Freie Plätze" to "1")
        rule.onNodeWithText("Veröffentlichen").performClick()
        waitFor("Abfahrt von: Köpenick")

        login(ben)
        waitFor("Mitfahren")
        rule.onNodeWithText("Mitfahren").performClick()
        waitFor("Mitfahrer: Ben")
        rule.onNodeWithText("Nicht mehr mitfahren").assertExists()

        login(carl)
        waitFor("Melden")
        // With the only seat taken, the third account sees the full-ride text and no join button,
        // but can still report.
        rule.onNodeWithText("Keine Plätze mehr frei.").assertExists()
        rule.onNodeWithText("Mitfahren").assertDoesNotExist()
        rule.onNodeWithText("Melden").performClick()
        rule.onNodeWithText("Grund").performTextInput("Weiterverkauf")
        // Once the dialog is open two nodes read "Melden"; requiring a dialog ancestor picks the
        // confirm button.
        rule.onNode(hasText("Melden") and hasAnyAncestor(isDialog())).performClick()
        waitFor("Danke, wir schauen uns das an.")
        waitFor("Danke, wir schauen uns das an.", shown = false) // the snackbar would cover "Löschen"

        login(anna)
        waitFor("Löschen")
        rule.onNodeWithText("Mitfahrer: Ben").assertExists()
        rule.onNodeWithText("Löschen").performClick()
        // After the author deletes the only ride, the board shows the spec's empty text.
        waitFor(ridesSpec.empty)
    }

    @Test
    fun privateMeetupIsSeenOnlyByTheInvited() {
        val bea = user("Bea"); val cem = user("Cem"); user("Ada")
        rule.setContent { BoardScreen(meetupsSpec, {}, {}) }
        rule.onNodeWithText("Treffen vorschlagen", useUnmergedTree = true).performClick()
        fill("Spiel" to "Union – Mainz", "Treffpunkt" to "Bahnhof", "Uhrzeit" to "13 Uhr")
        // Waits until the invitee list has loaded the other accounts before picking one.
        waitFor("Bea")
        rule.onNodeWithText("Bea").performScrollTo().performClick()
        rule.onNodeWithText("Veröffentlichen").performClick()
        waitFor("Privat · eingeladen: Bea")

        login(bea)
        waitFor("Bin dabei")
        rule.onNodeWithText("Treffpunkt: Bahnhof").assertExists()

        login(cem)
        // The account that was not invited gets the empty board, not the private meetup.
        waitFor(meetupsSpec.empty)
        rule.onNodeWithText("Treffpunkt: Bahnhof").assertDoesNotExist()
    }

    @Test
    fun unverifiedUserGetsTheBannerInsteadOfTheForm() {
        user("Udo", verified = false)
        var toAccount = false
        // The third callback is taken here as the way to the account screen; the banner's button
        // must call it.
        rule.setContent { BoardScreen(ticketsSpec, {}, { toAccount = true }) }
        waitFor("Bestätige zuerst deine E-Mail-Adresse, um hier zu schreiben.")
        rule.onNodeWithText("Ticket anbieten").assertDoesNotExist()
        rule.onNodeWithText("Zum Konto").performClick()
        assertTrue(toAccount)
    }
}
