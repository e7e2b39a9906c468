package de.ixlaria.app

import com.google.firebase.auth.FirebaseAuth

/** The password of every test account. */
const val PASSWORD = "geheim123"

/**
 * Registers a new account through the app (signed in afterwards) and, unless told otherwise,
 * opens its verification mail as the user would; returns its e-mail address.
 */
suspend fun newAccount(nick: String, verified: Boolean = true): String {
    val mail = "${nick.lowercase()}-${System.nanoTime()}@example.org"
    ServiceLocator.auth.register(mail, PASSWORD, nick)
    if (verified) FirebaseAuth.getInstance().run { openLink(mails.last { it.to == mail && it.kind == "verifyEmail" }.link) }
    ServiceLocator.auth.refresh()
    return mail
}

/** Signs in an account made by [newAccount]. */
suspend fun signIn(mail: String) = ServiceLocator.auth.login(mail, PASSWORD)
