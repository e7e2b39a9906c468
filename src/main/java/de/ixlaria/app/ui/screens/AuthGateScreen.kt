package de.ixlaria.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.ixlaria.app.ServiceLocator
import de.ixlaria.app.data.authErrorText
import de.ixlaria.app.ui.components.InfoBanner
import de.ixlaria.app.ui.components.PitchBackground
import de.ixlaria.app.ui.components.UnionCard
import de.ixlaria.app.ui.theme.unionWhite
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Konto-Aufrufe mit Warte-Zustand, Fehlertext und Bestätigung. Ein Aufruf läuft zu Ende, auch wenn
 * das An- oder Abmelden den Bildschirm dabei austauscht.
 */
internal class AuthCalls(private val scope: CoroutineScope) {
    var busy by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set
    var info by mutableStateOf<String?>(null)
        private set

    fun run(done: String? = null, call: suspend () -> Unit) {
        busy = true; error = null; info = null
        scope.launch {
            try {
                withContext(NonCancellable) { call() }
                info = done
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                error = authErrorText(e)
            } finally {
                busy = false
            }
        }
    }

    @Composable
    fun Messages() {
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        info?.let { InfoBanner(it) }
    }
}

@Composable
internal fun rememberAuthCalls(): AuthCalls {
    val scope = rememberCoroutineScope()
    return remember { AuthCalls(scope) }
}

/** Schließt die Anmeldung über einen E-Mail-Link ab – mit der gemerkten oder einer getippten Adresse. */
@Composable
internal fun LinkLoginCard(link: String, calls: AuthCalls, onLinkConsumed: () -> Unit) {
    val auth = ServiceLocator.auth
    var email by remember(link) { mutableStateOf(auth.getPendingEmail().orEmpty()) }
    val finish = { calls.run("Mit dem Link angemeldet.") { auth.completeLinkLogin(email, link); onLinkConsumed() } }
    // Kam der Link auf diesem Gerät an, ist die Adresse gemerkt und die Anmeldung läuft sofort.
    LaunchedEffect(link) { if (email.isNotBlank()) finish() }
    UnionCard {
        Text("Anmeldelink", fontWeight = FontWeight.Bold)
        Text("Gib die E-Mail-Adresse ein, an die der Link ging.", style = MaterialTheme.typography.bodySmall)
        EmailField(email) { email = it }
        Row {
            Button(onClick = finish, enabled = !calls.busy && email.isNotBlank()) { Text("Mit Link anmelden") }
            TextButton(onClick = onLinkConsumed, enabled = !calls.busy) { Text("Verwerfen") }
        }
    }
}

@Composable
internal fun EmailField(value: String, onChange: (String) -> Unit) = OutlinedTextField(
    value, onChange, Modifier.fillMaxWidth(), label = { Text("E-Mail") }, singleLine = true,
    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
)

@Composable
internal fun PasswordField(value: String, label: String, onChange: (String) -> Unit) = OutlinedTextField(
    value, onChange, Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = true,
    visualTransformation = PasswordVisualTransformation(),
    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
)

/** Das Tor vor der App: anmelden, registrieren, Login-Link, Passwort zurücksetzen. */
@Composable
fun AuthGateScreen(pendingLink: String?, onLinkConsumed: () -> Unit) {
    val auth = ServiceLocator.auth
    val calls = rememberAuthCalls()
    var register by rememberSaveable { mutableStateOf(false) }
    var email by rememberSaveable { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var nickname by rememberSaveable { mutableStateOf("") }
    val idle = !calls.busy

    PitchBackground(Modifier.fillMaxSize()) {
        Column(
            Modifier.fillMaxSize().systemBarsPadding().verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("IXLARIA", color = unionWhite, fontSize = 28.sp, fontWeight = FontWeight.Black, letterSpacing = 3.sp)
            if (calls.error != null || calls.info != null) UnionCard { calls.Messages() }
            if (pendingLink != null) LinkLoginCard(pendingLink, calls, onLinkConsumed)
            else UnionCard {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    FilterChip(!register, { register = false }, label = { Text("Anmelden") })
                    FilterChip(register, { register = true }, label = { Text("Registrieren") })
                }
                EmailField(email) { email = it }
                PasswordField(password, "Passwort") { password = it }
                if (register) {
                    OutlinedTextField(
                        nickname, { nickname = it }, Modifier.fillMaxWidth(),
                        label = { Text("Spitzname") }, singleLine = true,
                    )
                    Button(
                        onClick = { calls.run { auth.register(email, password, nickname) } },
                        enabled = idle && email.isNotBlank() && password.isNotEmpty() && nickname.isNotBlank(),
                        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                    ) { Text("Konto erstellen") }
                } else {
                    Button(
                        onClick = { calls.run { auth.login(email, password) } },
                        enabled = idle && email.isNotBlank() && password.isNotEmpty(),
                        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                    ) { Text("Einloggen") }
                    TextButton(
                        onClick = { calls.run("Link gesendet. Öffne ihn auf diesem Gerät.") { auth.sendLoginLink(email) } },
                        enabled = idle && email.isNotBlank(),
                    ) { Text("Login-Link senden") }
                    TextButton(
                        onClick = { calls.run("E-Mail zum Zurücksetzen gesendet.") { auth.resetPassword(email) } },
                        enabled = idle && email.isNotBlank(),
                    ) { Text("Passwort vergessen?") }
                }
            }
        }
    }
}
