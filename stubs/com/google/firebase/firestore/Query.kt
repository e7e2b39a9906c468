// Stand-in for firebase-firestore's Query, CollectionReference and QuerySnapshot (not served
// here): the queries the app runs, over the store of the FirebaseFirestore stand-in.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Timestamp

open class Query internal constructor(
    internal val db: FirebaseFirestore,
    internal val path: String,
    private val filters: List<(Map<String, Any?>) -> Boolean> = emptyList(),
    private val orders: List<Pair<String, Direction>> = emptyList(),
    private val max: Int = Int.MAX_VALUE,
) {
    enum class Direction { ASCENDING, DESCENDING }

    fun orderBy(field: String, direction: Direction = Direction.ASCENDING) =
        Query(db, path, filters, orders + (field to direction), max)

    fun limit(limit: Long): Query {
        require(limit > 0) { "Invalid Query. Query limit ($limit) is invalid. Limit must be positive." }
        return Query(db, path, filters, orders, limit.coerceAtMost(Int.MAX_VALUE.toLong()).toInt())
    }

    fun whereEqualTo(field: String, value: Any?) = where { it.containsKey(field) && same(it[field], stored(value)) }

    fun whereArrayContains(field: String, value: Any) =
        where { d -> (d[field] as? List<*>)?.any { same(it, stored(value)) } == true }

    fun whereGreaterThanOrEqualTo(field: String, value: Any): Query {
        val v = stored(value)
        return where { it.containsKey(field) && rank(it[field]) == rank(v) && compare(it[field], v) >= 0 }
    }

    fun get(): Task<QuerySnapshot> = Tasks.forResult(run())

    fun addSnapshotListener(listener: EventListener<QuerySnapshot>): ListenerRegistration = db.watch(this, listener)

    private fun where(test: (Map<String, Any?>) -> Boolean) = Query(db, path, filters + test, orders, max)

    /** Filters, then orders (documents without an ordered field drop out, ties by id), then limits. */
    internal fun run(): QuerySnapshot {
        val byOrder = Comparator<Pair<String, Map<String, Any?>>> { a, b ->
            for ((f, dir) in orders) {
                val c = compare(a.second[f], b.second[f])
                if (c != 0) return@Comparator if (dir == Direction.DESCENDING) -c else c
            }
            a.first.compareTo(b.first).let { if (orders.lastOrNull()?.second == Direction.DESCENDING) -it else it }
        }
        val ref = CollectionReference(db, path)
        val docs = db.docs(path)
            .filter { (_, d) -> filters.all { it(d) } && orders.all { d.containsKey(it.first) } }
            .sortedWith(byOrder).take(max)
        return QuerySnapshot(docs.map { (id, d) -> DocumentSnapshot(DocumentReference(ref, id), d) })
    }

    private companion object {
        /** Firestore's order of value types. */
        fun rank(v: Any?) = when (v) {
            null -> 0
            is Boolean -> 1
            is Number -> 2
            is Timestamp -> 3
            is String -> 4
            is List<*> -> 8
            else -> 9
        }

        fun compare(a: Any?, b: Any?): Int {
            val r = rank(a).compareTo(rank(b))
            // Two lists or two maps compare as equal here, while Firestore orders arrays element
            // by element and maps by key and then value.
            return when {
                r != 0 -> r
                a is Long && b is Long -> a.compareTo(b)
                a is Number && b is Number -> a.toDouble().compareTo(b.toDouble())
                a is Boolean && b is Boolean -> a.compareTo(b)
                a is Timestamp && b is Timestamp -> a.compareTo(b)
                a is String && b is String -> a.compareTo(b)
                else -> 0
            }
        }

        fun same(a: Any?, b: Any?) = if (a is Number && b is Number) compare(a, b) == 0 else a == b
    }
}

class CollectionReference internal constructor(db: FirebaseFirestore, path: String) : Query(db, path) {
    /**
     * This gives the whole path, while the real id is only its last segment; the two agree only
     * for top-level collections.
     */
    val id: String get() = path

    fun document(documentPath: String): DocumentReference {
        // Any slash is rejected here, while the real method accepts a slash-separated path to a
        // document in a subcollection.
        require(documentPath.isNotEmpty() && '/' !in documentPath) { "Invalid document path: $documentPath" }
        return DocumentReference(this, documentPath)
    }

    fun add(data: Map<String, Any?>): Task<DocumentReference> {
        val ref = document((1..20).map { ID_CHARS.random() }.joinToString(""))
        ref.set(data)
        return Tasks.forResult(ref)
    }
}

private val ID_CHARS = ('A'..'Z') + ('a'..'z') + ('0'..'9')

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>)
