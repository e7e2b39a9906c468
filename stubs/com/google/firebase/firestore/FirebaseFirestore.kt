// Stand-in for Cloud Firestore (firebase-firestore, not served here): a small working in-memory,
// JVM-global database with the members the app calls. Calls are synchronized, Tasks come back
// completed, snapshot listeners are called synchronously on the writing thread.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseException
import com.google.firebase.Timestamp
import java.time.Instant
import java.util.Date

class FirebaseFirestore private constructor() {
    internal val lock = Any()
    private val store = HashMap<String, LinkedHashMap<String, Map<String, Any?>>>()
    private val watches = ArrayList<Watch>()

    fun collection(collectionPath: String) = CollectionReference(this, collectionPath)

    /** Copies of the documents of one collection, in insertion order. */
    internal fun docs(coll: String): List<Pair<String, Map<String, Any?>>> = synchronized(lock) {
        store[coll].orEmpty().map { (id, data) -> id to copy(data) }
    }

    internal fun doc(coll: String, id: String): MutableMap<String, Any?>? = synchronized(lock) { store[coll]?.get(id)?.let(::copy) }

    /** Replaces (or with null removes) one document, then tells the listeners. */
    internal fun write(coll: String, id: String, change: (old: MutableMap<String, Any?>?, now: Timestamp) -> Map<String, Any?>?): Task<Void> =
        synchronized(lock) {
            val next = change(doc(coll, id), now())
            if (next == null) store[coll]?.remove(id) else store.getOrPut(coll) { LinkedHashMap() }[id] = next
            watches.toList().forEach { it.deliver() }
            Tasks.forResult(null)
        }

    internal fun watch(query: Query, listener: EventListener<QuerySnapshot>): ListenerRegistration = synchronized(lock) {
        Watch(query, listener).also { watches += it; it.deliver() }
    }

    private inner class Watch(val query: Query, val listener: EventListener<QuerySnapshot>) : ListenerRegistration {
        private var last: List<Pair<String, Map<String, Any?>?>>? = null

        fun deliver() {
            if (this !in watches) return
            val snap = query.run()
            val key = snap.documents.map { it.id to it.data }
            if (key == last) return
            last = key
            listener.onEvent(snap, null)
        }

        override fun remove() = synchronized(lock) { watches.remove(this); Unit }
    }

    companion object {
        private val shared by lazy { FirebaseFirestore() }

        /** Needs the default FirebaseApp, as the real one does (throws IllegalStateException without). */
        @JvmStatic
        fun getInstance(): FirebaseFirestore {
            FirebaseApp.getInstance()
            return shared
        }

        /** Server time of a write, to the microsecond as Firestore keeps it. */
        private fun now(): Timestamp = Instant.now().let { Timestamp(it.epochSecond, it.nano / 1000 * 1000) }
    }
}

class FirebaseFirestoreException(message: String) : FirebaseException(message)

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

fun interface ListenerRegistration {
    fun remove()
}

class SetOptions private constructor() {
    companion object {
        private val MERGE = SetOptions()

        @JvmStatic
        fun merge() = MERGE
    }
}

sealed class FieldValue {
    internal object Delete : FieldValue()
    internal object ServerTimestamp : FieldValue()

    companion object {
        @JvmStatic
        fun delete(): FieldValue = Delete

        @JvmStatic
        fun serverTimestamp(): FieldValue = ServerTimestamp
    }
}

/** A path of map keys taken as given (a key with dots stays one key). */
class FieldPath private constructor(internal val segments: List<String>) {
    companion object {
        @JvmStatic
        fun of(vararg fieldNames: String): FieldPath {
            require(fieldNames.isNotEmpty() && fieldNames.none { it.isEmpty() }) { "Invalid field path." }
            return FieldPath(fieldNames.toList())
        }
    }
}

/**
 * A value as Firestore stores it: fresh maps and lists, integers as Long, floats as Double, Dates
 * as Timestamps, FieldValue.serverTimestamp() as [now]. Also used to copy stored values.
 */
internal fun stored(v: Any?, now: Timestamp? = null): Any? = when (v) {
    null, is String, is Boolean, is Long, is Double, is Timestamp -> v
    is Int, is Short, is Byte -> (v as Number).toLong()
    is Float -> v.toDouble()
    is Date -> Timestamp(v)
    is Map<*, *> -> v.entries.associateTo(LinkedHashMap<String, Any?>()) { (k, x) -> k as String to stored(x, now) }
    is List<*> -> v.mapTo(ArrayList()) { stored(it, now) }
    FieldValue.ServerTimestamp -> requireNotNull(now)
    FieldValue.Delete -> throw IllegalArgumentException("FieldValue.delete() can only be used with update() and set() with SetOptions.merge()")
    else -> throw IllegalArgumentException("Unsupported type: ${v.javaClass.name}")
}

@Suppress("UNCHECKED_CAST")
internal fun copy(data: Map<String, Any?>) = stored(data) as MutableMap<String, Any?>

/** Merges [data] into [into] as set(…, SetOptions.merge()) does: non-empty maps field by field. */
@Suppress("UNCHECKED_CAST")
internal fun merge(into: MutableMap<String, Any?>, data: Map<*, *>, now: Timestamp) {
    for ((k, v) in data) {
        val key = k as String
        when {
            v === FieldValue.Delete -> into.remove(key)
            v is Map<*, *> && v.isNotEmpty() ->
                into[key] = ((into[key] as? MutableMap<String, Any?>) ?: LinkedHashMap()).also { merge(it, v, now) }
            else -> into[key] = stored(v, now)
        }
    }
}
