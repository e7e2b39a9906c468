/*
 * Wraps Firebase Authentication and a Firestore users collection to keep the signed-in user's
 * profile in a StateFlow. start seeds the flow from the cached session and then re-reads it on
 * every auth state change through refresh, which most account actions also call when they finish.
 * Email-link sign-in spans two calls: sendLoginLink stores the address in shared preferences, and
 * completeLinkLogin clears it after signing in. authErrorText maps the Firebase exceptions these
 * suspend functions throw to German messages.
 */
package de.ixlaria.app.data

import com.google.firebase.FirebaseNetworkException
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.FirebaseAuthInvalidUserException
import com.google.firebase.auth.FirebaseAuthRecentLoginRequiredException
import com.google.firebase.auth.FirebaseAuthUserCollisionException
import com.google.firebase.auth.FirebaseAuthWeakPasswordException
import android.content.Context
import com.google.firebase.auth.ActionCodeSettings
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.UserProfileChangeRequest
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/** Übersetzt einen Anmeldefehler in eine verständliche Meldung. */
fun authErrorText(e: Throwable): String = when (e) {
    is FirebaseAuthWeakPasswordException -> "Das Passwort ist zu schwach (mindestens 6 Zeichen)."
    is FirebaseAuthUserCollisionException -> "Mit dieser E-Mail-Adresse gibt es schon ein Konto."
    is FirebaseAuthRecentLoginRequiredException -> "Bitte melde dich zuerst erneut an und versuche es dann noch einmal."
    is FirebaseAuthInvalidUserException -> "Zu dieser E-Mail-Adresse gibt es kein Konto."
    is FirebaseAuthInvalidCredentialsException -> "E-Mail-Adresse, Passwort oder Link stimmen nicht."
    is FirebaseNetworkException -> "Keine Internetverbindung."
    else -> e.localizedMessage ?: "Unbekannter Fehler."
}

class AuthRepository(context: Context) {
    private val prefs = context.getSharedPreferences("auth", Context.MODE_PRIVATE)
    /**
     * SupervisorJob keeps one failing refresh launched from the listener from cancelling the scope
     * for later ones.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    private val _user = MutableStateFlow<UserProfile?>(null)
    val user: StateFlow<UserProfile?> = _user
    /**
     * Looked up on each access, so building the repository does not touch FirebaseAuth until a
     * method runs.
     */
    private val auth: FirebaseAuth
        get() = FirebaseAuth.getInstance()

    private val db: FirebaseFirestore
        get() = FirebaseFirestore.getInstance()

    private var started = false

    /**
     * The started flag ensures repeated calls add only one auth state listener.
     */
    fun start() {
        if (started) return
        started = true

        // WICHTIG: Session sofort übernehmen, ohne reload()
        auth.currentUser?.let { current ->
            _user.value = UserProfile(
                uid = current.uid,
                email = current.email,
                nickname = current.displayName?.takeIf { it.isNotBlank() },
                isEmailVerified = current.isEmailVerified
            )
        }

        // Weitere Änderungen verarbeiten
        auth.addAuthStateListener {
            // Each state change launches its own refresh; these can interleave at their awaits,
            // and the last to finish sets the user.
            scope.launch { refresh() }
        }
    }

    suspend fun refresh() {
        val current = auth.currentUser
        if (current == null) {
            _user.value = null
            return
        }

        // Reload-Fehler ignorieren, danach den aktuellen Stand lesen
        runCatching { current.reload().await() }

        // Read again because the reload may have signed the user out.
        val firebaseUser = auth.currentUser
        if (firebaseUser == null) {
            _user.value = null
            return
        }

        // Firestore-Profil laden
        val nickname =
            firebaseUser.displayName?.takeIf { it.isNotBlank() }
                ?: runCatching {
                    db.collection("users").document(firebaseUser.uid)
                        .get().await()
                        .getString("nickname")
                }.getOrNull()

        _user.value = UserProfile(
            uid = firebaseUser.uid,
            email = firebaseUser.email,
            nickname = nickname,
            isEmailVerified = firebaseUser.isEmailVerified
        )
    }

    suspend fun register(email: String, password: String, nickname: String) {
        val firebaseUser = auth.createUserWithEmailAndPassword(email.trim(), password).await().user
            ?: error("Registrierung fehlgeschlagen")
        firebaseUser.updateProfile(UserProfileChangeRequest.Builder().setDisplayName(nickname.trim()).build()).await()
        saveProfile(firebaseUser.uid, nickname.trim())
        // The display name and Firestore nickname are written before the verification mail; if any
        // step throws, the account already exists and the later steps are skipped.
        firebaseUser.sendEmailVerification().await()
        refresh()
    }

    suspend fun login(email: String, password: String) {
        auth.signInWithEmailAndPassword(email.trim(), password).await()
        refresh()
    }

    suspend fun sendLoginLink(email: String) {
        auth.sendSignInLinkToEmail(email.trim(), linkSettings()).await()
        // The trimmed address is stored only after the mail was sent, so getPendingEmail can
        // return it when the link is opened.
        prefs.edit().putString(KEY_PENDING_EMAIL, email.trim()).apply()
    }
    fun isLoginLink(link: String): Boolean =
        auth.isSignInWithEmailLink(link)
    fun getPendingEmail(): String? =
        prefs.getString(KEY_PENDING_EMAIL, null)
    suspend fun completeLinkLogin(email: String, link: String) {
        auth.signInWithEmailLink(email.trim(), link).await()
        // The stored address is removed only after a successful sign-in; on failure it stays for
        // another attempt.
        prefs.edit().remove(KEY_PENDING_EMAIL).apply()
        refresh()
    }


    suspend fun resendVerification() {
        auth.currentUser?.sendEmailVerification()?.await()
    }

    suspend fun resetPassword(email: String) {
        auth.sendPasswordResetEmail(email.trim()).await()
    }

    suspend fun setNickname(nickname: String) {
        val u = auth.currentUser ?: return
        u.updateProfile(UserProfileChangeRequest.Builder().setDisplayName(nickname.trim()).build()).await()
        saveProfile(u.uid, nickname.trim())
        refresh()
    }

    suspend fun setPassword(password: String) {
        auth.currentUser?.updatePassword(password)?.await()
    }

    fun logout() {
        auth.signOut()
        // Cleared at once; the auth listener will also run refresh and set null again.
        _user.value = null
    }

    suspend fun deleteAccount() {
        val u = auth.currentUser ?: return
        // Firestore errors are ignored so the auth account is still deleted; if u.delete() throws,
        // the user flow keeps its value.
        runCatching { db.collection("users").document(u.uid).delete().await() }
        u.delete().await()
        _user.value = null
    }

    private suspend fun saveProfile(uid: String, nickname: String) {
        // The merge write keeps other fields of the user document; updatedAt uses the server
        // clock.
        db.collection("users").document(uid)
            .set(
                mapOf(
                    "nickname" to nickname,
                    "updatedAt" to FieldValue.serverTimestamp()
                ),
                SetOptions.merge()
            )
            .await()
    }

    /**
     * Built for each link request; handleCodeInApp makes the link open in this app package, with
     * installing allowed, instead of finishing in a web page.
     */
    private fun linkSettings(): ActionCodeSettings =
        ActionCodeSettings.newBuilder()
            .setUrl("https://login-host.example/login")
            .setHandleCodeInApp(true)
            .setAndroidPackageName("de.ixlaria.app", true, null)
            .setLinkDomain("login-host.example")
            .build()

    companion object {
        private const val KEY_PENDING_EMAIL = "pendingEmail"
    }
}
