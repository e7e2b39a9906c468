package de.ixlaria.app.data

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import de.ixlaria.app.ServiceLocator
import kotlinx.coroutines.tasks.await
import java.util.concurrent.TimeUnit

/**
 * Spiegelt die Vereinsdaten nach Firestore public/club.
 *
 * Sicherheits-/Effizienz-Netz:
 *  - Es wird nur von Accounts mit verifizierter E-Mail geschrieben.
 *  - Geschrieben wird nur, wenn lastSync mindestens minAge neuer ist als
 *    der zuletzt gespiegelte Stand.
 */
object WebMirror {
    private val minAge = TimeUnit.HOURS.toMillis(6)

    suspend fun publish(payload: String, lastSync: Long) {
        if (!ServiceLocator.firebaseReady) return
        val user = FirebaseAuth.getInstance().currentUser ?: return
        if (!user.isEmailVerified) return

        val ref = FirebaseFirestore.getInstance().collection("public").document("club")
        // A failed read or a missing lastSync field counts as 0, so the write still happens.
        val remote = runCatching { ref.get().await().getLong("lastSync") }
            .getOrNull() ?: 0L
        // The gap must be at least 21,600,000 ms (6 hours); an older or equal lastSync also stops
        // here.
        if (lastSync - remote < minAge) return // nichts Neues / bereits gespiegelt

        ref.set(
            mapOf("json" to payload, "lastSync" to lastSync, "by" to user.uid)
        ).await()
    }
}
