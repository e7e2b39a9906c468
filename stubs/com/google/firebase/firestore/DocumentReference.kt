// Stand-in for firebase-firestore's DocumentReference and DocumentSnapshot (not served here):
// single documents of the store of the FirebaseFirestore stand-in.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Timestamp
import java.util.Date

class DocumentReference internal constructor(val parent: CollectionReference, val id: String) {
    private val db get() = parent.db

    fun get(): Task<DocumentSnapshot> = Tasks.forResult(DocumentSnapshot(this, db.doc(parent.path, id)))

    @Suppress("UNCHECKED_CAST")
    fun set(data: Map<String, Any?>): Task<Void> =
        db.write(parent.path, id) { _, now -> stored(data, now) as Map<String, Any?> }

    fun set(data: Map<String, Any?>, options: SetOptions): Task<Void> =
        db.write(parent.path, id) { old, now -> (old ?: LinkedHashMap()).also { merge(it, data, now) } }

    /** Sets or (with FieldValue.delete()) removes one field; fails if the document is missing. */
    @Suppress("UNCHECKED_CAST")
    fun update(field: FieldPath, value: Any?): Task<Void> = synchronized(db.lock) {
        if (db.doc(parent.path, id) == null)
            return Tasks.forException(FirebaseFirestoreException("NOT_FOUND: No document to update: ${parent.path}/$id"))
        db.write(parent.path, id) { old, now ->
            val data = old!!
            var m = data
            for (key in field.segments.dropLast(1))
                m = (m[key] as? MutableMap<String, Any?>) ?: LinkedHashMap<String, Any?>().also { m[key] = it }
            if (value === FieldValue.Delete) m.remove(field.segments.last()) else m[field.segments.last()] = stored(value, now)
            data
        }
    }

    fun delete(): Task<Void> = db.write(parent.path, id) { _, _ -> null }
}

class DocumentSnapshot internal constructor(val reference: DocumentReference, private val fields: Map<String, Any?>?) {
    enum class ServerTimestampBehavior { NONE, ESTIMATE, PREVIOUS }

    val id: String get() = reference.id

    /** The document's fields (a fresh copy), or null when it does not exist. */
    val data: Map<String, Any?>? get() = fields?.let(::copy)

    fun get(field: String): Any? = stored(fields?.get(field))

    fun getString(field: String) = get(field) as String?

    fun getLong(field: String) = (get(field) as Number?)?.toLong()

    fun getTimestamp(field: String) = get(field) as Timestamp?

    /** Server timestamps are set at the write, so every behaviour reads the stored time. */
    fun getDate(field: String, behavior: ServerTimestampBehavior = ServerTimestampBehavior.NONE): Date? =
        getTimestamp(field)?.toDate()
}
