// Stand-in for firebase-auth's FirebaseAuth (not served here): an in-memory, JVM-global sign-in
// service with the members the app calls; the mails it would send are kept in `mails` and printed.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp

/** A mail the service would have sent; kind is "verifyEmail", "signIn" or "passwordReset". */
data class SentMail(val to: String, val kind: String, val link: String)

class AuthResult internal constructor(val user: FirebaseUser?)

/**
 * Every Task here is already complete when the call returns, while the real service completes its
 * Tasks later, after a round trip to the backend.
 */
class FirebaseAuth private constructor() {
    fun interface AuthStateListener {
        fun onAuthStateChanged(auth: FirebaseAuth)
    }

    internal class Account(val uid: String, val email: String, var password: String?) {
        var displayName: String? = null
        var verified = false
    }

    private class Code(val kind: String, val email: String)

    private val accounts = LinkedHashMap<String, Account>() // by lower-case address
    private val codes = HashMap<String, Code>()
    private val listeners = ArrayList<AuthStateListener>()
    private val sent = ArrayList<SentMail>()
    /**
     * The signed-in user is kept only in memory, so a new process starts signed out, whereas the
     * real service restores the last user from storage.
     */
    private var user: FirebaseUser? = null

    val currentUser: FirebaseUser? get() = synchronized(this) { user }
    val mails: List<SentMail> get() = synchronized(this) { sent.toList() }

    fun addAuthStateListener(listener: AuthStateListener) = synchronized(this) {
        listeners += listener
        listener.onAuthStateChanged(this)
    }

    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> = synchronized(this) {
        val key = email.lowercase()
        when {
            !EMAIL.matches(email) -> fail(FirebaseAuthInvalidCredentialsException(BAD_EMAIL))
            password.length < 6 -> fail(FirebaseAuthWeakPasswordException(WEAK))
            key in accounts -> fail(FirebaseAuthUserCollisionException("The email address is already in use by another account."))
            else -> signIn(Account(randomId(28), key, password).also { accounts[key] = it })
        }
    }

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> = synchronized(this) {
        val acc = accounts[email.lowercase()]
        when {
            acc == null -> fail(FirebaseAuthInvalidUserException(NO_USER))
            acc.password != password -> fail(FirebaseAuthInvalidCredentialsException("The password is invalid."))
            else -> signIn(acc)
        }
    }

    fun sendSignInLinkToEmail(email: String, settings: ActionCodeSettings): Task<Void> = synchronized(this) {
        require(settings.handleCodeInApp) { "canHandleCodeInApp must be true for Email-Link Sign-in." }
        if (!EMAIL.matches(email)) return fail(FirebaseAuthInvalidCredentialsException(BAD_EMAIL))
        mail(email.lowercase(), "signIn", settings.url, "signIn")
    }

    fun isSignInWithEmailLink(link: String): Boolean =
        param(link, "mode") == "signIn" && !param(link, "oobCode").isNullOrEmpty()

    fun signInWithEmailLink(email: String, link: String): Task<AuthResult> = synchronized(this) {
        val key = email.lowercase()
        val oob = param(link, "oobCode")
        val code = codes[oob]
        if (code == null || code.kind != "signIn" || code.email != key)
            return fail(FirebaseAuthInvalidCredentialsException("The action code is invalid or has already been used."))
        codes.remove(oob)
        val acc = accounts.getOrPut(key) { Account(randomId(28), key, null) }
        acc.verified = true
        signIn(acc)
    }

    fun sendPasswordResetEmail(email: String): Task<Void> = synchronized(this) {
        val acc = accounts[email.lowercase()]
            ?: return fail(FirebaseAuthInvalidUserException(NO_USER))
        mail(acc.email, "passwordReset", actionUrl(), "resetPassword")
    }

    fun signOut() = synchronized(this) {
        user = null
        fire()
    }

    /** Opens a verification link as the user's browser would: the address becomes verified. */
    fun openLink(link: String) = synchronized(this) {
        val oob = param(link, "oobCode")
        val code = codes[oob]
        require(code != null && code.kind == "verifyEmail" && param(link, "mode") == "verifyEmail") {
            "The link is invalid or has already been used: $link"
        }
        codes.remove(oob)
        accounts[code.email]?.verified = true
    }

    // Behind FirebaseUser, which shows the state of its last sign-in or reload().

    internal fun <T> withAccount(u: FirebaseUser, block: (Account) -> Task<T>): Task<T> = synchronized(this) {
        val acc = accounts.values.find { it.uid == u.uid } ?: return fail(FirebaseAuthInvalidUserException(NO_USER))
        block(acc)
    }

    internal fun sendVerification(u: FirebaseUser): Task<Void> =
        withAccount(u) { mail(it.email, "verifyEmail", actionUrl(), "verifyEmail") }

    internal fun recent(u: FirebaseUser, block: () -> Task<Void>): Task<Void> =
        if (System.currentTimeMillis() - u.signedInAt > RECENT_MS)
            fail(FirebaseAuthRecentLoginRequiredException("This operation requires recent authentication. Log in again."))
        else block()

    internal fun delete(u: FirebaseUser): Task<Void> = withAccount(u) { acc ->
        recent(u) {
            accounts.remove(acc.email)
            codes.values.removeAll { it.email == acc.email }
            if (user?.uid == acc.uid) signOut()
            done()
        }
    }

    private fun signIn(acc: Account): Task<AuthResult> {
        val u = FirebaseUser(this, acc.uid)
        u.load(acc)
        user = u
        fire()
        return Tasks.forResult(AuthResult(u))
    }

    /**
     * Listeners run synchronously on the calling thread while the lock is held, whereas the real
     * service calls them on the UI thread.
     */
    private fun fire() = listeners.toList().forEach { it.onAuthStateChanged(this) }

    private fun mail(to: String, kind: String, base: String, mode: String): Task<Void> {
        val oob = randomId(40)
        codes[oob] = Code(kind, to)
        val link = base + (if ('?' in base) "&" else "?") + "mode=$mode&oobCode=$oob"
        sent += SentMail(to, kind, link)
        println("[mail] $kind to $to: $link")
        return done()
    }

    private fun actionUrl() =
        "https://${FirebaseApp.getInstance().options.projectId ?: "app"}.firebaseapp.com/__/auth/action"

    private fun param(link: String, name: String): String? =
        link.substringAfter('?', "").substringBefore('#').split('&')
            .firstOrNull { it.substringBefore('=') == name }?.substringAfter('=', "")

    companion object {
        private const val NO_USER = "There is no user record corresponding to this identifier."
        private const val BAD_EMAIL = "The email address is badly formatted."
        internal const val WEAK = "The given password is invalid. [ Password should be at least 6 characters ]"
        private val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
        private const val RECENT_MS = 5 * 60 * 1000L
        private val shared by lazy { FirebaseAuth() }

        /** Needs the default FirebaseApp, as the real one does (throws IllegalStateException without). */
        @JvmStatic
        fun getInstance(): FirebaseAuth {
            FirebaseApp.getInstance()
            return shared
        }

        internal fun <T> fail(e: Exception): Task<T> = Tasks.forException(e)
        internal fun done(): Task<Void> = Tasks.forResult(null)
        internal fun randomId(n: Int): String {
            val chars = ('A'..'Z') + ('a'..'z') + ('0'..'9')
            return (1..n).map { chars.random() }.joinToString("")
        }
    }
}
