// Stand-in for the Firebase Realtime Database client (com.google.firebase:firebase-database, which
// the Maven registry here does not serve): a small working replacement of the server, one in-memory
// tree per process that every FirebaseDatabase.getInstance() and Firebase.database share. Listeners
// and completion listeners are called on the main looper, as the real client does.
package com.google.firebase.database

import android.os.Handler
import android.os.Looper
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper

class FirebaseDatabase private constructor() {
    /**
     * Splits on '/' and checks no characters; the real client throws on '.', '#', '$', '[' or ']'.
     */
    fun getReference(path: String): DatabaseReference = DatabaseReference(Tree.split(path))

    companion object {
        private val instance = FirebaseDatabase()

        @JvmStatic
        fun getInstance(): FirebaseDatabase = instance

        /**
         * The server's security rules: reads and writes at or under these paths are refused with
         * "Permission denied". Empty unless set.
         */
        @JvmField
        val deniedPaths: MutableSet<String> = java.util.concurrent.CopyOnWriteArraySet()
    }
}

object ServerValue {
    @JvmField
    val TIMESTAMP: Map<String, String> = mapOf(".sv" to "timestamp")
}

class DatabaseException(message: String) : RuntimeException(message)

class DatabaseError(val message: String, val details: String) {
    fun toException() = DatabaseException(message)
}

interface ValueEventListener {
    fun onDataChange(snapshot: DataSnapshot)
    fun onCancelled(error: DatabaseError)
}

interface ChildEventListener {
    fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?)
    fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?)
    fun onChildRemoved(snapshot: DataSnapshot)
    fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?)
    fun onCancelled(error: DatabaseError)
}

/**
 * Lacks the real snapshot's child(), children, exists() and getRef().
 */
class DataSnapshot internal constructor(val key: String?, val value: Any?) {
    val childrenCount: Long
        get() = (value as? Map<*, *>)?.size?.toLong() ?: 0L

    /** Builds the bean or data class back from the tree. */
    fun <T> getValue(type: Class<T>): T? = value?.let { Tree.mapper.convertValue(it, type) }
}

class DatabaseReference internal constructor(private val path: List<String>) {
    interface CompletionListener {
        fun onComplete(error: DatabaseError?, ref: DatabaseReference)
    }

    fun child(pathString: String) = DatabaseReference(path + Tree.split(pathString))

    /**
     * Returns Unit; the real setValue without a listener returns a Task.
     */
    @JvmOverloads
    fun setValue(value: Any?, listener: CompletionListener? = null) =
        Tree.write(mapOf(path to value)) { error -> listener?.onComplete(error, this) }

    @JvmOverloads
    fun removeValue(listener: CompletionListener? = null) = setValue(null, listener)

    /**
     * Returns no Task and takes no completion listener, unlike the real updateChildren.
     */
    fun updateChildren(update: Map<String, Any?>) =
        Tree.write(update.entries.associate { (key, value) -> path + Tree.split(key) to value }, null)

    fun addValueEventListener(listener: ValueEventListener): ValueEventListener {
        Tree.listen(path, listener, true)
        return listener
    }

    fun addListenerForSingleValueEvent(listener: ValueEventListener) = Tree.listen(path, listener, false)

    fun addChildEventListener(listener: ChildEventListener): ChildEventListener {
        Tree.listen(path, listener, true)
        return listener
    }

    fun removeEventListener(listener: ValueEventListener) = Tree.unlisten(path, listener)

    fun removeEventListener(listener: ChildEventListener) = Tree.unlisten(path, listener)
}

/** The server's tree. Nodes are never changed in place, so snapshots can share them. */
internal object Tree {
    val mapper: ObjectMapper = ObjectMapper()
        .setDefaultPropertyInclusion(JsonInclude.Include.NON_NULL)
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
    private val main = Handler(Looper.getMainLooper())
    private var root: Any? = null

    private class Registration(val path: List<String>, val listener: Any, var last: Any?) {
        @Volatile var active = true
        var fresh = true
    }
    private val registrations = ArrayList<Registration>()

    fun split(path: String) = path.split('/').filter { it.isNotEmpty() }

    private fun denied(path: List<String>) =
        FirebaseDatabase.deniedPaths.any { path.take(split(it).size) == split(it) }

    private val permissionDenied get() =
        DatabaseError("Permission denied", "Client doesn't have permission to access the desired data.")

    @Synchronized
    fun write(changes: Map<List<String>, Any?>, done: ((DatabaseError?) -> Unit)?) {
        // Nothing is applied when refused, so listeners never see the write; the real client
        // applies it locally and reverts it on the server's refusal.
        if (changes.keys.any { denied(it) }) {
            done?.let { main.post { it(permissionDenied) } }
            return
        }
        for ((path, value) in changes) root = put(root, path, 0, normalize(value))
        for (registration in registrations) notify(registration)
        done?.let { main.post { it(null) } }
    }

    @Synchronized
    fun listen(path: List<String>, listener: Any, keep: Boolean) {
        if (denied(path)) {
            val error = permissionDenied
            main.post {
                (listener as? ValueEventListener)?.onCancelled(error)
                (listener as? ChildEventListener)?.onCancelled(error)
            }
            return
        }
        val registration = Registration(path, listener, null)
        if (keep) registrations.add(registration)
        notify(registration)
    }

    @Synchronized
    fun unlisten(path: List<String>, listener: Any) {
        registrations.removeAll { (it.path == path && it.listener === listener).also { match -> if (match) it.active = false } }
    }

    private fun get(path: List<String>): Any? =
        path.fold(root) { node, key -> (node as? Map<*, *>)?.get(key) }

    @Suppress("UNCHECKED_CAST")
    private fun put(node: Any?, path: List<String>, i: Int, value: Any?): Any? {
        if (i == path.size) return value
        val map = LinkedHashMap(node as? Map<String, Any> ?: emptyMap())
        val child = put(map[path[i]], path, i + 1, value)
        if (child == null) map.remove(path[i]) else map[path[i]] = child
        return map.ifEmpty { null }
    }

    /** Turns a written value into the tree's form: maps, strings, longs, doubles and booleans. */
    private fun normalize(value: Any?): Any? = when (value) {
        // Lists get no branch here, unlike the real client, which stores them under index keys.
        null -> null
        // Uses this device's clock at write time; the real server fills in its own time.
        ServerValue.TIMESTAMP -> System.currentTimeMillis()
        is Map<*, *> -> value.entries
            .mapNotNull { (key, child) -> normalize(child)?.let { key.toString() to it } }
            .toMap().ifEmpty { null }
        is String, is Boolean -> value
        is Int, is Long, is Short, is Byte -> (value as Number).toLong()
        is Number -> value.toDouble()
        is Enum<*> -> value.name
        else -> normalize(mapper.convertValue(value, Map::class.java))
    }

    /** Sends a registration what changed at its node since it last heard. */
    private fun notify(registration: Registration) {
        val now = get(registration.path)
        val before = registration.last
        if (now == before && !registration.fresh) return
        registration.fresh = false
        registration.last = now
        val key = registration.path.lastOrNull()
        fun post(call: () -> Unit) = main.post { if (registration.active) call() }
        when (val listener = registration.listener) {
            is ValueEventListener -> post { listener.onDataChange(DataSnapshot(key, now)) }
            is ChildEventListener -> {
                // onChildMoved is never called, and children come in insertion order rather than
                // the real client's sorted order.
                val old = before as? Map<*, *> ?: emptyMap<String, Any>()
                val new = now as? Map<*, *> ?: emptyMap<String, Any>()
                for ((k, v) in old) if (k !in new) post { listener.onChildRemoved(DataSnapshot(k as String, v)) }
                var previous: String? = null
                for ((k, v) in new) {
                    val prev = previous
                    if (k !in old) post { listener.onChildAdded(DataSnapshot(k as String, v), prev) }
                    else if (old[k] != v) post { listener.onChildChanged(DataSnapshot(k as String, v), prev) }
                    previous = k as String
                }
            }
        }
    }
}
