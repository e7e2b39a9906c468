package de.ixlaria.app.data

import com.google.firebase.FirebaseNetworkException
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.FirebaseAuthInvalidUserException
import com.google.firebase.auth.FirebaseAuthRecentLoginRequiredException
import com.google.firebase.auth.FirebaseAuthUserCollisionException
import com.google.firebase.auth.FirebaseAuthWeakPasswordException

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
