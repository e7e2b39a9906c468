/*
 * Drives MainActivity's Compose UI with an account from newAccount. The account is renamed on the
 * account screen, and the home greeting must follow. The account is then deleted, and a login with
 * its mail and PASSWORD must be refused. waitFor polls up to ten seconds for any node with the
 * text, because these changes arrive asynchronously.
 */
package de.ixlaria.app.ui

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import de.ixlaria.app.MainActivity
import de.ixlaria.app.PASSWORD
import de.ixlaria.app.newAccount
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AccountTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun node(text: String) = rule.onNodeWithText(text)
    private fun waitFor(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test fun newNicknameGreetsOnTheHomePitchAndADeletedAccountIsGone() {
        // newAccount returns the account's mail, kept for the login attempt after deletion.
        val mail = runBlocking { newAccount("Alt") }
        waitFor("Eisern, Alt!")
        node("KONTO").performClick()
        node("Spitzname").performTextReplacement("Neu")
        node("Spitzname speichern").performClick()
        waitFor("Spitzname gespeichert.")
        rule.onNodeWithContentDescription("Zurück").performClick()
        waitFor("Eisern, Neu!")

        node("KONTO").performClick()
        node("Konto löschen").performScrollTo().performClick()
        // Confirms the deletion in the dialog; the gate with its login button must appear next.
        node("Löschen").performClick()
        waitFor("Einloggen")
        node("E-Mail").performTextReplacement(mail)
        node("Passwort").performTextReplacement(PASSWORD)
        node("Einloggen").performClick()
        // The refusal must name the missing account, not a wrong password.
        waitFor("Zu dieser E-Mail-Adresse gibt es kein Konto.")
    }
}
