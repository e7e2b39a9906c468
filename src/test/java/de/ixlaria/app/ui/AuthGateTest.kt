/*
 * Exercises MainActivity's sign-in gate through its Compose fields: registering, logging out and
 * back in with a password, signing in by an emailed link, and refusing a short password. register
 * switches the gate to registration before filling mail, password and nickname, while fill alone
 * serves the login form. The link test takes the sent link from the mails list on the FirebaseAuth
 * instance and opens it as a VIEW intent in new MainActivity launches.
 */
package de.ixlaria.app.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.firebase.auth.FirebaseAuth
import de.ixlaria.app.MainActivity
import de.ixlaria.app.ServiceLocator
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AuthGateTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * JUnit creates a new instance per test, so each test builds its addresses from its own
     * nanoTime value and repeated registrations do not reuse a mail.
     */
    private val id = System.nanoTime()

    // Sign-in state is JVM-global; every test starts at the gate.
    @Before fun signedOut() = rule.runOnUiThread { ServiceLocator.auth.logout() }

    private fun node(text: String) = rule.onNodeWithText(text)
    private fun waitFor(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun fill(mail: String, password: String) {
        node("E-Mail").performTextReplacement(mail)
        node("Passwort").performTextReplacement(password)
    }

    private fun register(mail: String, password: String, nick: String) {
        node("Registrieren").performClick()
        fill(mail, password)
        node("Spitzname").performTextReplacement(nick)
        node("Konto erstellen").performClick()
    }

    @Test fun registerLogOutAndLogInThroughTheGate() {
        val mail = "reg$id@example.org"
        register(mail, "geheim123", "Kalle")
        waitFor("Eisern, Kalle!")
        node("KONTO").performClick()
        node("Abmelden").performScrollTo().performClick()
        // A wrong password first, so the error text is checked before the right password succeeds.
        fill(mail, "falsch123")
        node("Einloggen").performClick()
        waitFor("E-Mail-Adresse, Passwort oder Link stimmen nicht.")
        fill(mail, "geheim123")
        node("Einloggen").performClick()
        waitFor("Eisern, Kalle!")
    }

    @Test fun loginLinkOpenedWithTheAppSignsIn() {
        val mail = "link$id@example.org"
        register(mail, "geheim123", "Linkfan")
        waitFor("Eisern, Linkfan!")
        rule.runOnUiThread { ServiceLocator.auth.logout() }
        node("E-Mail").performTextReplacement(mail)
        node("Login-Link senden").performClick()
        waitFor("Link gesendet. Öffne ihn auf diesem Gerät.")
        // last picks the most recent sign-in mail for this address, so an earlier link to it is
        // not used.
        val link = FirebaseAuth.getInstance().mails.last { it.to == mail && it.kind == "signIn" }.link
        val open = Intent(Intent.ACTION_VIEW, Uri.parse(link), ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED) // in the background while the mail is read
        // use closes the launched scenario when the block ends, also when the wait inside times
        // out.
        ActivityScenario.launch<MainActivity>(open).use { waitFor("Eisern, Linkfan!") }
        // The same link again, now used up: it fails, and "Verwerfen" gives the gate back.
        rule.runOnUiThread { ServiceLocator.auth.logout() }
        ActivityScenario.launch<MainActivity>(open).use {
            node("E-Mail").performTextReplacement(mail)
            // With the session logged out, the gate asks for the mail before signing in with the
            // reused link.
            node("Mit Link anmelden").performClick()
            waitFor("E-Mail-Adresse, Passwort oder Link stimmen nicht.")
            node("Verwerfen").performClick()
            node("Einloggen").assertExists()
        }
    }

    @Test fun shortPasswordIsRefusedInGerman() {
        register("kurz$id@example.org", "abc", "Kurz")
        // A three-character password must give this German message instead of creating the
        // account.
        waitFor("Das Passwort ist zu schwach (mindestens 6 Zeichen).")
    }
}
