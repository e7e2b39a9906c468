package de.ixlaria.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.ixlaria.app.ServiceLocator
import de.ixlaria.app.data.Board
import de.ixlaria.app.data.UpdateState
import de.ixlaria.app.data.displayName
import de.ixlaria.app.ui.components.ListHeader
import de.ixlaria.app.ui.components.SectionScaffold
import de.ixlaria.app.ui.components.UnionCard
import de.ixlaria.app.ui.theme.unionRed
import de.ixlaria.app.util.openUrl
import kotlinx.coroutines.launch

/** Konto: Profil, Spitzname, Passwort, Benachrichtigungen, App-Version und Updates. */
@Composable
fun AccountScreen(back: () -> Unit, pendingLink: String?, onLinkConsumed: () -> Unit) {
    val auth = ServiceLocator.auth
    val notifier = ServiceLocator.notifier
    val updates = ServiceLocator.updates
    val user by auth.user.collectAsState()
    val enabled by notifier.enabled.collectAsState()
    val update by updates.state.collectAsState()
    val calls = rememberAuthCalls()
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    var nickname by remember(user?.nickname) { mutableStateOf(user?.nickname.orEmpty()) }
    var password by remember { mutableStateOf("") }
    var confirmDelete by remember { mutableStateOf(false) }
    val idle = !calls.busy
    val scroll = rememberScrollState()
    // Meldungen stehen oben; dorthin rollen, damit sie auch nach Aktionen weiter unten zu sehen sind.
    LaunchedEffect(calls.error, calls.info) { if (calls.error != null || calls.info != null) scroll.animateScrollTo(0) }

    // Neu laden, damit eine inzwischen bestätigte Adresse als bestätigt erscheint.
    LaunchedEffect(Unit) { if (ServiceLocator.firebaseReady) auth.refresh() }

    SectionScaffold("Konto", back) { padding ->
        Column(
            Modifier.padding(padding).fillMaxSize().verticalScroll(scroll).padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            calls.Messages()
            if (pendingLink != null) LinkLoginCard(pendingLink, calls, onLinkConsumed)
            val u = user
            if (u == null) {
                Text("Nicht angemeldet.")
            } else {
                UnionCard {
                    ListHeader("Profil")
                    Text(u.email.orEmpty(), fontWeight = FontWeight.Bold)
                    Text("Spitzname: ${u.nickname ?: "–"}")
                    if (u.isEmailVerified) {
                        Text("E-Mail-Adresse bestätigt")
                    } else {
                        Text("E-Mail-Adresse noch nicht bestätigt", color = unionRed)
                        OutlinedButton(
                            onClick = { calls.run("Bestätigungsmail gesendet.") { auth.resendVerification() } },
                            enabled = idle,
                        ) { Text("Bestätigungsmail erneut senden") }
                    }
                }
                UnionCard {
                    OutlinedTextField(
                        nickname, { nickname = it }, Modifier.fillMaxWidth(),
                        label = { Text("Spitzname") }, singleLine = true,
                    )
                    Button(
                        onClick = { calls.run("Spitzname gespeichert.") { auth.setNickname(nickname) } },
                        enabled = idle && nickname.isNotBlank(),
                    ) { Text("Spitzname speichern") }
                    PasswordField(password, "Neues Passwort") { password = it }
                    Button(
                        onClick = { calls.run("Passwort geändert.") { auth.setPassword(password); password = "" } },
                        enabled = idle && password.isNotEmpty(),
                    ) { Text("Passwort ändern") }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    OutlinedButton(onClick = { auth.logout() }, enabled = idle) { Text("Abmelden") }
                    Button(
                        onClick = { confirmDelete = true }, enabled = idle,
                        colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
                    ) { Text("Konto löschen") }
                }
            }
            UnionCard {
                ListHeader("Benachrichtigungen")
                if (!notifier.permissionGranted) {
                    Text(
                        "Benachrichtigungen sind für die App nicht erlaubt (Systemeinstellungen).",
                        style = MaterialTheme.typography.bodySmall, color = unionRed,
                    )
                }
                Board.entries.forEach { board ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(board.displayName, Modifier.weight(1f))
                        Switch(enabled[board] == true, { notifier.setEnabled(board, it) })
                    }
                }
            }
            UnionCard {
                ListHeader("App")
                Text("Installierte Version: ${updates.currentName}")
                when (val s = update) {
                    UpdateState.Unknown -> Unit
                    UpdateState.Checking -> Text("Suche nach Updates …")
                    UpdateState.UpToDate -> Text("Die App ist auf dem neuesten Stand.")
                    is UpdateState.Available -> {
                        Text("Version ${s.info.versionName} ist verfügbar.", fontWeight = FontWeight.Bold)
                        if (s.info.notes.isNotBlank()) Text(s.info.notes, style = MaterialTheme.typography.bodySmall)
                        Button(onClick = { openUrl(context, s.info.apk.first()) }) { Text("Update herunterladen") }
                    }
                    is UpdateState.Failed -> Text("Prüfung fehlgeschlagen: ${s.message}", color = unionRed)
                }
                OutlinedButton(
                    onClick = { scope.launch { updates.check() } },
                    enabled = update != UpdateState.Checking,
                ) { Text("Nach Updates suchen") }
            }
        }
    }

    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text("Konto löschen?") },
            text = { Text("Dein Konto und dein Profil werden endgültig gelöscht.") },
            confirmButton = {
                TextButton(onClick = { confirmDelete = false; calls.run { auth.deleteAccount() } }) { Text("Löschen") }
            },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("Abbrechen") } },
        )
    }
}
