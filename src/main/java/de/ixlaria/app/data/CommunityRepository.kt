package de.ixlaria.app.data

import com.google.firebase.firestore.DocumentSnapshot

/** Collection für private Treffen. */
const val PRIVATE_MEETUPS = "meetups_private"

/**
 * ESTIMATE yields a local time while the server timestamp is pending, not null.
 */
fun DocumentSnapshot.toPost(collection: String) = Post(
    id = id,
    authorUid = getString("authorUid") ?: "",
    authorNick = getString("authorNick") ?: "?",
    createdAt = getDate("createdAt", DocumentSnapshot.ServerTimestampBehavior.ESTIMATE),
    data = data ?: emptyMap(),
    collection = collection,
)
