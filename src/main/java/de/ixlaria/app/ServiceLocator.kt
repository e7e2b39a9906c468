/*
 * Holds the process-wide Application and lazily builds one instance of each repository from it on
 * first access. init must run before any repository or firebaseReady is read, since both go
 * through the lateinit app and would throw otherwise.
 */
package de.ixlaria.app

import android.app.Application
import com.google.firebase.FirebaseApp
import de.ixlaria.app.data.AuthRepository
import de.ixlaria.app.data.ClubRepository
import de.ixlaria.app.data.CommunityRepository
import de.ixlaria.app.data.HistoryRepository
import de.ixlaria.app.data.Notifier
import de.ixlaria.app.data.SongRepository
import de.ixlaria.app.data.UpdateChecker

/** Einfache Service-Lokation ohne DI-Framework; Repositories werden bei Bedarf erzeugt. */
object ServiceLocator {

    lateinit var app: Application
        private set

    /** Ob eine Firebase-App initialisiert ist. */
    val firebaseReady: Boolean
        get() = FirebaseApp.getApps(app).isNotEmpty()

    val club: ClubRepository by lazy { ClubRepository(app) }
    val songs: SongRepository by lazy { SongRepository(app) }
    val history: HistoryRepository by lazy { HistoryRepository(app) }
    val notifier: Notifier by lazy { Notifier(app) }
    val auth: AuthRepository by lazy { AuthRepository(app) }
    val community: CommunityRepository by lazy { CommunityRepository(app) }
    val updates: UpdateChecker by lazy { UpdateChecker(app) }

    fun init(application: Application) {
        app = application
        // Auth listening starts only when a Firebase app exists; otherwise the auth repository is
        // not created here.
        if (firebaseReady) auth.start()
    }
}
