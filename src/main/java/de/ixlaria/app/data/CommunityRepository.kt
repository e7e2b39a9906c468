/*
 * Reads and writes community posts in Firestore and uploads photos to a WebDAV share. observe
 * turns snapshot listeners into Flows and, for meetups, merges private invitations held in a
 * separate collection and filtered by a visibleTo array. Each post records the collection it came
 * from, and delete, toggleJoin and report use that collection, falling back to the board's.
 * uploadPhoto shrinks, rotates and JPEG-encodes the image, PUTs it under a random name, then
 * creates a PHOTOS post through create, which checks posting rights and adds the author and
 * timestamp fields.
 */
package de.ixlaria.app.data

import com.google.firebase.firestore.DocumentSnapshot
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import com.google.firebase.firestore.FieldPath
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext

/** Collection für private Treffen. */
const val PRIVATE_MEETUPS = "meetups_private"

/**
 * ESTIMATE returns a local time for a server timestamp still pending, so a just-written post has a
 * date before the server confirms it; missing author fields become an empty string and "?".
 */
fun DocumentSnapshot.toPost(collection: String) = Post(
    id = id,
    authorUid = getString("authorUid") ?: "",
    authorNick = getString("authorNick") ?: "?",
    createdAt = getDate("createdAt", DocumentSnapshot.ServerTimestampBehavior.ESTIMATE),
    data = data ?: emptyMap(),
    collection = collection,
)

/**
 * Liest/schreibt die Beiträge in Firestore und lädt Fotos per WebDAV zu Nextcloud hoch.
 */
class CommunityRepository(private val context: Context) {

    private val db: FirebaseFirestore
        get() = FirebaseFirestore.getInstance()

    // The main query takes the newest 300 posts by createdAt.
    fun observe(board: Board, uid: String? = null): Flow<List<Post>> {
        val main = observeQuery(
            board.collection,
            db.collection(board.collection)
                .orderBy("createdAt", Query.Direction.DESCENDING)
                .limit(300)
        )
        // Privat geteilte Treffen (Einladungen) mitanzeigen – nur wenn ich eines gesendet
        // oder bekommen habe.
        if (board == Board.MEETUPS && uid != null) {
            // This query has neither order nor limit; sorting happens in combine.
            val priv = observeQuery(
                PRIVATE_MEETUPS,
                db.collection(PRIVATE_MEETUPS).whereArrayContains("visibleTo", uid)
            )
            // combine emits only after both flows have emitted once; posts without createdAt sort
            // first via Long.MAX_VALUE.
            return combine(main, priv) { a, b ->
                (a + b).sortedByDescending { it.createdAt?.time ?: Long.MAX_VALUE }
            }
        }
        return main
    }

    private fun observeQuery(collection: String, query: Query): Flow<List<Post>> =
        callbackFlow {
            // A listener error closes the flow with that exception so collectors receive it, and a
            // null snapshot becomes an empty list.
            val reg: ListenerRegistration = query.addSnapshotListener { snap, err ->
                if (err != null) { close(err); return@addSnapshotListener }
                val list = snap?.documents.orEmpty().map { it.toPost(collection) }
                trySend(list)
            }
            awaitClose { reg.remove() }
        }

    suspend fun create(
        board: Board,
        fields: Map<String, Any>,
        user: UserProfile,
        invite: Map<String, String>? = null
    ) {
        require(user.canPost) {
            "Bitte bestätige zuerst deine E-Mail-Adresse und lege einen Nickname fest."
        }
        // Nur belegte Felder schreiben
        val clean = fields.filterValues { it != null && it != "" }
        // These keys come after clean in the sum, so they replace any caller fields with the same
        // names; participants starts empty for toggleJoin to fill.
        val base = clean + mapOf(
            "authorUid" to user.uid,
            "authorNick" to user.nickname,
            "createdAt" to FieldValue.serverTimestamp(),
            "participants" to emptyMap<String, String>()
        )
        // A null or empty invite makes an ordinary board post, for meetups too.
        if (invite.isNullOrEmpty()) {
            db.collection(board.collection).add(base).await()
            return
        }
        require(board == Board.MEETUPS) { "Nur Treffen können privat sein." }
        // Private Treffen: sichtbar für mich und alle Eingeladenen
        val others = invite - user.uid
        db.collection(PRIVATE_MEETUPS).add(
            base + mapOf(
                "visibleTo" to (others.keys + user.uid).toList(),
                "invited" to others
            )
        ).await()
    }

    /** Nutzernamen zum Einladen. Enthält NICHT die E-Mail (nur Nickname + ID). */
    suspend fun people(exceptUid: String?): List<Person> {
        // Loads the whole users collection, drops entries without a non-blank nickname, keeps
        // everyone when exceptUid is null and sorts ignoring case.
        val snap = db.collection("users").get().await()
        return snap.documents
            .mapNotNull { d ->
                d.getString("nickname")?.takeIf { it.isNotBlank() }?.let { Person(d.id, it) }
            }
            .filter { it.uid != exceptUid }
            .sortedBy { it.nickname.lowercase() }
    }

    /** Löscht einen Beitrag aus seiner Sammlung (ersatzweise der des Boards). */
    suspend fun delete(board: Board, post: Post) {
        // Using the post's own collection sends private meetups to PRIVATE_MEETUPS rather than the
        // board's collection.
        db.collection(post.collection.ifEmpty { board.collection })
            .document(post.id).delete().await()
    }

    /** Trägt mich ein bzw. nimmt meinen Eintrag zurück – atomar auf genau einem Feld. */
    suspend fun toggleJoin(board: Board, post: Post, user: UserProfile) {
        // The direction follows the locally held post, and the update touches only the map entry
        // participants.<uid>, leaving other participants' entries untouched.
        val joined = post.participants.containsKey(user.uid)
        db.collection(post.collection.ifEmpty { board.collection }).document(post.id).update(
            FieldPath.of("participants", user.uid),
            if (joined) FieldValue.delete() else user.nickname
        ).await()
    }

    suspend fun report(board: Board, post: Post, user: UserProfile, reason: String) {
        db.collection("reports").add(mapOf(
            "board" to post.collection.ifEmpty { board.collection }, "postId" to post.id,
            "reporterUid" to user.uid,
            "reason" to reason,
            "createdAt" to FieldValue.serverTimestamp()
        )).await()
    }

    /** Lädt ein Foto zu Nextcloud hoch (WebDAV, anonym) und legt den Beitrag an. */
    suspend fun uploadPhoto(uri: Uri, caption: String, user: UserProfile) {
        // This check runs before compression and upload so nothing is sent for a user who cannot
        // post; create checks again.
        require(user.canPost) {
            "Bitte bestätige zuerst deine E-Mail-Adresse und lege einen Nickname fest."
        }
        val jpeg = withContext(Dispatchers.IO) { compress(uri) }
        // A random UUID name keeps uploads from overwriting each other, and the same name builds
        // the public link.
        val name = UUID.randomUUID().toString() + ".jpg"

        withContext(Dispatchers.IO) {
            putToNextcloud(name, jpeg)
        }
        val link = NC_PUBLIC_BASE + name
        // The post stores both the full link and the bare file name; a caption that trims to empty
        // is dropped by create's filter.
        create(Board.PHOTOS, mapOf("imageUrl" to link, "file" to name, "caption" to caption.trim()), user)
    }

    private fun putToNextcloud(name: String, bytes: ByteArray) {
        val conn = URL(NC_BASE + name).openConnection() as HttpURLConnection
        try {
            conn.apply {
                requestMethod = "PUT"
                doOutput = true
                connectTimeout = 20000
                readTimeout = 60000
                setRequestProperty("Content-Type", "image/jpeg")
                setRequestProperty("X-Requested-With", "XMLHttpRequest")
                // Fixed-length mode sends a Content-Length header and streams the body without
                // buffering it.
                setFixedLengthStreamingMode(bytes.size)
            }
            conn.outputStream.use { it.write(bytes) }
            // Reading the response code completes the request; any non-2xx status throws, so
            // uploadPhoto never creates a post for a failed upload.
            val code = conn.responseCode
            if (code !in 200..299) {
                error("Foto-Upload fehlgeschlagen (Fehler $code).")
            }
        } finally {
            conn.disconnect()
        }
    }

    private fun compress(uri: Uri): ByteArray {
        val resolver = context.contentResolver

        // The first pass decodes only the dimensions into bounds and returns no bitmap.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        resolver.openInputStream(uri).use { BitmapFactory.decodeStream(it, null, bounds) }

        var sample = 1
        // sample doubles while one more halving still leaves at least 1600 px: 4000 px gives 2
        // (2000 px decoded, since 1000 would be too small). Unreadable bounds leave -1 and sample
        // 1.
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= 1600) sample *= 2

        // Each pass opens a new stream because the previous one was consumed; a null bitmap means
        // the data could not be decoded.
        var bmp = resolver.openInputStream(uri).use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
        } ?: error("Das Bild konnte nicht gelesen werden.")

        val longest = maxOf(bmp.width, bmp.height)
        // Scales the longest side to exactly 1600 while keeping the ratio: 2000×1500 gives f 0.8
        // and 1600×1200.
        if (longest > 1600) {
            val f = 1600f / longest
            bmp = Bitmap.createScaledBitmap(bmp, (bmp.width * f).toInt(), (bmp.height * f).toInt(), true)
        }

        // EXIF is read from a third stream; any failure counts as normal orientation, and mirrored
        // orientations fall to the else branch and stay unrotated.
        val orientation = runCatching {
            resolver.openInputStream(uri).use {
                ExifInterface(it!!).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            }
        }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)
        val degrees = when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90f
            ExifInterface.ORIENTATION_ROTATE_180 -> 180f
            ExifInterface.ORIENTATION_ROTATE_270 -> 270f
            else -> 0f
        }
        if (degrees != 0f) {
            // Rotating after scaling swaps width and height for 90 and 270, so 1600×1200 becomes
            // 1200×1600.
            bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, Matrix().apply { postRotate(degrees) }, true)
        }

        // Encodes at quality 85, with the rotation already baked into the pixels.
        return ByteArrayOutputStream().use { out ->
            bmp.compress(Bitmap.CompressFormat.JPEG, 85, out)
            out.toByteArray()
        }
    }

    // Both getters read their system property on every access, so an override applies to the next
    // upload.
    companion object {
        // Öffentlicher Lese-Link für hochgeladene Fotos
        private val NC_PUBLIC_BASE get() =
            System.getProperty("ixlaria.photoBase", "https://cloud.example/public.php/dav/files/PUBLIC_SHARE_TOKEN/")
        // Freigabe mit Schreibrecht für den Upload
        private val NC_BASE get() =
            System.getProperty("ixlaria.uploadBase", "https://cloud.example/public.php/dav/files/UPLOAD_SHARE_TOKEN/")
    }
}
