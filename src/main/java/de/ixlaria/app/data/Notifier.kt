package de.ixlaria.app.data

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import de.ixlaria.app.MainActivity
import de.ixlaria.app.R
import de.ixlaria.app.ServiceLocator
import java.util.Date
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.tasks.await

/** Human-readable label for a board, used in notification text. */
val Board.displayName: String
    get() = when (this) {
        // The when has no else branch, so a new Board value breaks compilation here.
        Board.TICKETS -> "Tickets"
        Board.MEETUPS -> "Treffpunkt"
        Board.RIDES -> "Mitfahrgelegenheit"
        Board.PHOTOS -> "Fotos"
    }

/** Internal key for a board: its collection name. */
val Board.route: String get() = collection

/*
 * Polls Firestore for posts newer than a per-board marker and posts Android notifications for
 * them, and also watches the user's own posts for new participants. SharedPreferences hold all the
 * state between runs: the toggle per board, the last-seen time per board, and the participant
 * count per own post. check() is the only entry point that queries. It goes through every enabled
 * board, then calls checkOwnPosts, and both end in show(). That method creates the channel and
 * builds a tap intent that opens MainActivity on the board's route.
 */


/**
 * Prüft die Rubriken auf neue Beiträge und zeigt dazu Benachrichtigungen.
 */
class Notifier(private val context: Context) {

    /**
     * Keys are "on_<collection>" for toggles, "seen_<collection>" for last-seen millis and
     * "count_<collection>_<docId>" for participant counts.
     */
    private val prefs = context.getSharedPreferences("notify", Context.MODE_PRIVATE)
    /**
     * Boards with no stored toggle start enabled.
     */
    private val _enabled = MutableStateFlow(Board.entries.associateWith {
        prefs.getBoolean("on_${it.collection}", true)
    })
    val enabled: StateFlow<Map<Board, Boolean>> = _enabled

    /**
     * The map plus a pair replaces that board's entry, so observers of enabled get a new map.
     * Enabling moves the marker to now, so posts from before the switch are never reported.
     */
    fun setEnabled(board: Board, on: Boolean) {
        prefs.edit().putBoolean("on_${board.collection}", on).apply()
        _enabled.value = _enabled.value + (board to on)
        if (on) markSeen(board, System.currentTimeMillis())
    }

    /**
     * A board missing from the map counts as disabled.
     */
    fun isEnabled(board: Board) = _enabled.value[board] == true

    /**
     * Below API 33 there is no runtime notification permission, so this is always true there.
     */
    val permissionGranted: Boolean
        get() = Build.VERSION.SDK_INT < 33 || ContextCompat.checkSelfPermission(
            context, Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED

    /**
     * The marker only moves forward. For example, with 1000 stored, markSeen(board, 900) does
     * nothing.
     */
    fun markSeen(board: Board, millis: Long) {
        if (millis > lastSeen(board)) {
            prefs.edit().putLong("seen_${board.collection}", millis).apply()
        }
    }

    /**
     * A value of 0 means the board has never been checked.
     */
    private fun lastSeen(board: Board): Long = prefs.getLong("seen_${board.collection}", 0)

    /** Einmal prüfen. Erster Lauf pro Board nur Markierung setzen. */
    suspend fun check() {
        // Without Firebase or a signed-in user the check does nothing, not even checkOwnPosts.
        if (!ServiceLocator.firebaseReady) return
        val me = FirebaseAuth.getInstance().currentUser?.uid ?: return
        val db = FirebaseFirestore.getInstance()
        for (board in Board.entries) {
            if (!isEnabled(board)) continue
            val since = lastSeen(board)
            // On the first run the marker is only set to now and nothing is queried, so that run
            // never notifies.
            if (since == 0L) { markSeen(board, System.currentTimeMillis()); continue }
            // Fetches posts strictly after the marker, oldest first, at most 30. Stored times are
            // finer than the millisecond marker, so the bound is the next millisecond: the newest
            // post seen last time does not pass again.
            val snap = db.collection(board.collection)
                .whereGreaterThanOrEqualTo("createdAt", Timestamp(Date(since + 1)))
                .orderBy("createdAt", Query.Direction.ASCENDING)
                .limit(30).get().await()
            // Im Treffpunkt kommen noch private Treffen dazu, für die man
            // in visibleTo eingetragen ist
            val extras = if (board == Board.MEETUPS) {
                db.collection(PRIVATE_MEETUPS)
                    .whereArrayContains("visibleTo", me).get().await().documents
                    .filter {
                        // A missing createdAt counts as 0, which never passes t > since because
                        // since is positive here.
                        val t = it.getTimestamp("createdAt")?.toDate()?.time ?: 0L
                        t > since
                    }
            } else emptyList()
            // The merge is sorted by time, so first() is the oldest post and last() the newest.
            // Posts without a timestamp sort to the front.
            val docs = (snap.documents + extras)
                .sortedBy { it.getTimestamp("createdAt")?.toDate()?.time ?: 0L }
            val newest = docs.mapNotNull { it.getTimestamp("createdAt")?.toDate()?.time }.maxOrNull()
            // Own posts still move the marker through newest, but they never trigger a
            // notification.
            val others = docs.filter { it.getString("authorUid") != me }
            if (others.isNotEmpty()) {
                val first = others.first()
                val nick = first.getString("authorNick") ?: "Jemand"
                val what = first.getString("match")
                    ?: first.getString("caption").orEmpty().ifBlank { "" }
                // With one post the text depends on its type. With several it gives a count, e.g.
                // 3 posts give "3 neue Beiträge, zuletzt von <nick of newest>".
                val text = if (others.size == 1) {
                    val searching = first.getString("kind") == "search"
                    val private = first.reference.parent.id == PRIVATE_MEETUPS
                    when {
                        private -> "$nick lädt dich zu einem Treffen ein: $what"
                        searching -> "$nick sucht ein Ticket: $what"
                        else -> listOf(nick, what).filter { it.isNotBlank() }.joinToString(": ")
                    }
                } else {
                    "${others.size} neue Beiträge, " +
                        "zuletzt von ${others.last().getString("authorNick") ?: "jemandem"}"
                }
                // The ID is the board's ordinal, so a newer summary replaces the board's previous
                // one.
                show(board, board.ordinal, "Neu bei ${board.displayName}", text)
            }
            // Nächste Runde erst ab dem neuesten Beitrag – auch über eigene Posts
            // hinweg, sonst kämen die Einträge direkt über dem eigenen nie an
            if (newest != null) markSeen(board, newest)
        }
        checkOwnPosts(db, me)
    }

    /** "Jemand fährt bei dir mit": eigene Beiträge auf neue Teilnehmer prüfen */
    private suspend fun checkOwnPosts(db: FirebaseFirestore, me: String) {
        // Only these three boards are checked for participants.
        for (board in listOf(Board.TICKETS, Board.MEETUPS, Board.RIDES)) {
            if (!isEnabled(board)) continue
            val own = db.collection(board.collection)
                .whereEqualTo("authorUid", me).get().await().documents +
                if (board == Board.MEETUPS) db.collection(PRIVATE_MEETUPS)
                    .whereEqualTo("authorUid", me).get().await().documents
                else emptyList()
            for (doc in own) {
                // Values of the participants map are turned into strings. A missing field or one
                // that is not a map gives an empty list.
                val parts = (doc.get("participants") as? Map<*, *>)
                    ?.values?.map { it.toString() } ?: emptyList()
                val key = "count_${board.collection}_${doc.id}"
                val before = prefs.getInt(key, -1)
                // The count is stored before the comparison, so each increase is reported exactly
                // once.
                prefs.edit().putInt(key, parts.size).apply()
                // -1 means the post is new to this device, so it is only recorded. For example, 2
                // then 3 notifies, while 3 then 3 or 3 then 2 does not.
                if (before < 0 || parts.size <= before) continue // neuer Beitrag
                val what = when {
                    board == Board.TICKETS && doc.getString("kind") == "search" ->
                        "hat ein Ticket für dich"
                    board == Board.TICKETS -> "hat Interesse an deinem Ticket"
                    board == Board.RIDES -> "fährt bei dir mit"
                    else -> "ist bei deinem Treffen dabei"
                }
                // Kotlin's mod is non-negative, so IDs fall in 100..1099, above the ordinal IDs of
                // the board summaries. parts is non-empty here because its size exceeds before,
                // which is at least 0.
                show(board, 100 + doc.id.hashCode().mod(1000),
                    board.displayName, "${parts.last()} $what (${doc.getString("match").orEmpty()})")
            }
        }
    }

    private fun show(board: Board, id: Int, title: String, text: String) {
        // Without permission the notification is dropped silently.
        if (!permissionGranted) return
        ensureChannel()
        val open = Intent(context, MainActivity::class.java)
            .putExtra(MainActivity.EXTRA_ROUTE, board.route)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // The notification ID is also the request code, so each notification gets its own
        // PendingIntent. FLAG_UPDATE_CURRENT refreshes the route extra.
        val tap = PendingIntent.getActivity(
            context, id, open,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val n = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(0xFFD4011D.toInt())
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setAutoCancel(true)
            .setContentIntent(tap)
            .build()
        // Catches a permission that was revoked between the check above and this call.
        try {
            NotificationManagerCompat.from(context).notify(id, n)
        } catch (e: SecurityException) { /* Berechtigung entzogen */ }
    }

    private fun ensureChannel() {
        val nm = context.getSystemService(NotificationManager::class.java)
        nm?.createNotificationChannel(
            NotificationChannel(
                CHANNEL, "Neues in den Rubriken",
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply { description = "Tickets, Treffpunkt, Mitfahrgelegenheit und Fotos" }
        )
    }

    companion object {
        /**
         * The same ID is used by the builder and by ensureChannel, which must agree.
         */
        private const val CHANNEL = "board_updates"
    }
}
