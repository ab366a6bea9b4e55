// Stand-in for Cloud Firestore (com.google.firebase:firebase-firestore), which no registry here serves: a small
// in-memory document database per database id. Documents and sub-collections live by path; get / set / update
// (update fails on a missing document), FieldValue.serverTimestamp() stored as the write's time, whereEqualTo queries,
// and snapshots() that emit the query's result again after every change.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Timestamp
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map

/**
 * Each write bumps one StateFlow counter that every snapshots() flow maps over, so a query reruns
 * after a write anywhere in the database, where Firestore notifies only when that query's results
 * change.
 */
class FirebaseFirestore private constructor() {
    private val documents = LinkedHashMap<String, Map<String, Any?>>()
    internal val changes = MutableStateFlow(0L)

    fun collection(collectionPath: String) = CollectionReference(this, collectionPath)

    internal fun read(path: String): Map<String, Any?>? = synchronized(documents) { documents[path] }

    internal fun list(collectionPath: String): List<Pair<String, Map<String, Any?>>> =
        synchronized(documents) { documents.filterKeys { it.substringBeforeLast('/') == collectionPath }.toList() }

    /** Writes [data] over the document (or onto it when [merge]); false when merging into a missing document. */
    internal fun write(path: String, data: Map<String, Any?>, merge: Boolean): Boolean {
        val now = Timestamp.now()
        synchronized(documents) {
            val old = documents[path]
            if (merge && old == null) return false
            documents[path] = (if (merge) old!! else emptyMap()) + data.mapValues { (_, v) -> if (v is FieldValue) now else stored(v) }
            changes.value++
        }
        return true
    }

    companion object {
        private val instances = HashMap<String, FirebaseFirestore>()

        @JvmStatic
        fun getInstance(database: String): FirebaseFirestore = synchronized(instances) { instances.getOrPut(database) { FirebaseFirestore() } }

        /** Firestore keeps whole numbers as 64-bit and fractions as doubles. */
        internal fun stored(value: Any?): Any? = when (value) {
            is Int, is Short, is Byte -> (value as Number).toLong()
            is Float -> value.toDouble()
            else -> value
        }
    }
}

class FieldValue private constructor() {
    companion object {
        private val SERVER_TIMESTAMP = FieldValue()

        @JvmStatic
        fun serverTimestamp(): FieldValue = SERVER_TIMESTAMP
    }
}

open class Query internal constructor(
    internal val firestore: FirebaseFirestore,
    internal val collectionPath: String,
    private val equalTo: Map<String, Any?> = emptyMap()
) {
    fun whereEqualTo(field: String, value: Any?): Query =
        Query(firestore, collectionPath, equalTo + (field to FirebaseFirestore.stored(value)))

    internal fun run() = QuerySnapshot(
        firestore.list(collectionPath)
            .filter { (_, data) -> equalTo.all { (field, value) -> data.containsKey(field) && data[field] == value } }
            .map { (path, data) -> DocumentSnapshot(path.substringAfterLast('/'), data) }
    )
}

fun Query.snapshots(): Flow<QuerySnapshot> = firestore.changes.map { run() }

class CollectionReference internal constructor(firestore: FirebaseFirestore, path: String) : Query(firestore, path) {
    /**
     * Firestore throws IllegalArgumentException for a path with the wrong segment count; this stub
     * joins any string unchecked.
     */
    fun document(documentPath: String) = DocumentReference(firestore, "$collectionPath/$documentPath")
}

class DocumentReference internal constructor(private val firestore: FirebaseFirestore, val path: String) {
    val id: String get() = path.substringAfterLast('/')

    fun collection(collectionPath: String) = CollectionReference(firestore, "$path/$collectionPath")

    fun get(): Task<DocumentSnapshot> = Tasks.forResult(DocumentSnapshot(id, firestore.read(path)))

    fun set(data: Map<String, Any?>): Task<Void?> {
        firestore.write(path, data, merge = false)
        return Tasks.forResult(null)
    }

    /**
     * Firestore reads dotted update keys as nested field paths; here each key becomes one
     * top-level field as written.
     */
    fun update(data: Map<String, Any?>): Task<Void?> =
        if (firestore.write(path, data, merge = true)) Tasks.forResult(null)
        else Tasks.forException(FirebaseFirestoreException("No document to update: $path", FirebaseFirestoreException.Code.NOT_FOUND))
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>)

class FirebaseFirestoreException(detailMessage: String, val code: Code) : Exception(detailMessage) {
    enum class Code { NOT_FOUND }
}
