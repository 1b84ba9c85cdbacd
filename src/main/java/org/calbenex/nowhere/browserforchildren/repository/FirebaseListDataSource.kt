/*
 * Mirrors one Firebase Realtime Database node as an in-memory set of entities, exposes that set as
 * a StateFlow, and writes or deletes children under the same node. Collecting listFlow attaches a
 * child listener and a value listener. Each add, change or remove event updates the shared _set
 * and emits it wrapped in DataFlowOperation.Success. Parse failures emit BAD_DATA and cancelled
 * listeners emit ACCESS. cachedItems and getCachedItem read the same set, which is filled only
 * while the flow's upstream is running. Edits and removals address children by entity id, and the
 * suspend variants turn the completion callback into a Boolean.
 */
package org.calbenex.nowhere.browserforchildren.repository

import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.suspendCancellableCoroutine
import org.calbenex.nowhere.browserforchildren.Debug
import org.calbenex.nowhere.browserforchildren.entity.IdentifiableEntity
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Firebase datasource for a list of entities. KTX version
 */
class FirebaseListDataSource<T: IdentifiableEntity>(val type: Class<T>,
                                               root: String, private val externalScope: CoroutineScope) {
    /**
     * Holds DataFlowOperation.Init until the first event arrives, then the latest Success or Error
     * sent from the listeners below.
     */
    val listFlow: StateFlow<DataFlowOperation<Set<T>>>

    /**
     * Every listener, write and removal in this class goes through this one node, so the entity id
     * doubles as the child key.
     */
    private var _databaseReference: DatabaseReference =
        Firebase.database.getReference(root)

    /**
     * Each Success carries this same instance rather than a new set, and cachedItems and
     * getCachedItem read it directly.
     */
    private var _set: HashSet<T> = HashSet<T>()

    init {
        Debug.local("FirebaseListDataSource() constructor on "+type.simpleName)
        Debug.local("  setting root "+type.simpleName+" root="+root)

        // stateIn with WhileSubscribed(120_000) starts this block on the first subscriber. It
        // keeps the listeners attached for 120 seconds after the last subscriber leaves, then runs
        // awaitClose; a later subscriber starts the block again.
        listFlow = callbackFlow {
            val childEventListener = object : ChildEventListener {

                override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                    Debug.remote("  onChildAdded "+type.simpleName+" key=" + dataSnapshot.key)
                    // A new item has been added, add it to the displayed list
                    try {
                        // getValue maps the child into type and can throw on data that does not
                        // fit it; the catch below turns that into BAD_DATA.
                        val item = dataSnapshot.getValue(type)
                        val key = dataSnapshot.key
                        if (item != null) {
                            // The stored value carries no id (editItemAsync clears it before
                            // writing), so the id is restored from the child key here.
                            item.id = key
                            Debug.local("  added "+item)
                            _set.add(item)
                            trySend(DataFlowOperation.Success(_set))
                        } else {
                            Debug.remote("  received null item")
                        }
                    } catch (e: Exception) {
                        Debug.remote("Exception onChildAdded: " + e.localizedMessage)
                        trySend(DataFlowOperation.Error(DataFlowOperation.ErrorType.BAD_DATA))
                    }
                }

                override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
                    Debug.remote("  onChildChanged "+type.simpleName+" key=" + dataSnapshot.key)
                    try {
                        val item = dataSnapshot.getValue(type)
                        val key = dataSnapshot.key
                        if (item != null) {
                            item.id = key
                            Debug.local("  changed "+item)
                            // Linear scan by id; only the first match is replaced, and a key not
                            // yet in the set emits nothing.
                            for (i in _set)
                            if (i.id == key) {
                                _set.remove(i)
                                _set.add(item)
                                trySend(DataFlowOperation.Success(_set))
                                // Stopping right after mutating the set keeps the HashSet iterator
                                // from advancing, which would throw
                                // ConcurrentModificationException.
                                break
                            }
                        } else {
                            Debug.remote("  received null item")
                        }
                    } catch (e: Exception) {
                        Debug.remote("Exception onChildChanged: " + e.localizedMessage)
                        trySend(DataFlowOperation.Error(DataFlowOperation.ErrorType.BAD_DATA))
                    }
                }

                override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                    Debug.remote("  onChildRemoved "+type.simpleName+" key=" + dataSnapshot.key)
                    // A item has been removed, use the key to determine if we are displaying this
                    // item and if so remove it.
                    try {
                        val key = dataSnapshot.key
                        // Same scan-and-break pattern as onChildChanged; an unknown key leaves the
                        // set unchanged and emits nothing.
                        for (i in _set)
                            if (i.id == key) {
                                Debug.local("  removed "+i)
                                _set.remove(i)
                                trySend(DataFlowOperation.Success(_set))
                                break
                            }
                    } catch (e: Exception) {
                        Debug.remote("Exception onChildRemoved: " + e.localizedMessage)
                        trySend(DataFlowOperation.Error(DataFlowOperation.ErrorType.BAD_DATA))
                    }
                }

                // Nothing is emitted here, so the collectors never see a move; a HashSet keeps no
                // order to update anyway.
                override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {
                    Debug.remote("  onChildMoved "+type.simpleName+" key=" + dataSnapshot.key)
                    // A item has changed position, use the key to determine if we are
                    // displaying this item and if so move it.
                    // not yet supported
                }

                override fun onCancelled(databaseError: DatabaseError) {
                    Debug.remote("  onCancelled "+type.simpleName+" :" + databaseError.toException())
                    trySend(DataFlowOperation.Error(DataFlowOperation.ErrorType.ACCESS))
                }
            }

            // Fires once the node's current contents are loaded, so a node with 0 children still
            // emits Success with an empty set instead of leaving the flow at Init.
            val valueEventListener = object: ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot
                ) {
                    Debug.remote("  onDataChange, loaded "+snapshot.childrenCount+" items from DB")
                    trySend(DataFlowOperation.Success(_set))
                }

                override fun onCancelled(error: DatabaseError) {
                    Debug.remote("  onCancelled, error loading: "+error.details)
                    trySend(DataFlowOperation.Error(DataFlowOperation.ErrorType.ACCESS))
                }

            }

            Debug.local("  starting Flow "+type.simpleName)
            // Firebase replays onChildAdded for every existing child when the listener is
            // attached, so clearing first keeps items from a previous run of the flow from
            // lingering.
            _set.clear()

            _databaseReference.addChildEventListener(childEventListener)
            _databaseReference.addValueEventListener(valueEventListener)

            // Suspends until the shared flow stops its upstream; removing both listeners here ends
            // the events that mutate _set.
            awaitClose {
                Debug.local("  closing Flow "+type.simpleName)
                _databaseReference.removeEventListener(childEventListener)
                _databaseReference.removeEventListener(valueEventListener)
            }
        }.stateIn(
            externalScope,
            SharingStarted.WhileSubscribed(120_000),
            DataFlowOperation.Init())

    }

    /**
     * Returns the live set, so its contents change as listener events arrive.
     */
    val cachedItems: Set<T>
        get() = _set

    /**
     * Returns null both when the id is absent and when the flow has not loaded anything yet.
     */
    fun getCachedItem(id: String): T? {
        for (i in _set) {
            if (i.id == id) {
                return i
            }
        }

        return null
    }

    fun editItemAsync(item: T, listener: DatabaseReference.CompletionListener? = null) {
        Debug.remote("Editing "+item)
        val clone = item.clone()
        // onChildAdded and onChildChanged set the id back from the key when the child is read
        // again.
        clone.id = null  // Use the Firebase key as the id
        // Without an id nothing is written and listener is never called.
        if (item.id != null) {
            // While listFlow is active, a successful write comes back through onChildChanged or
            // onChildAdded and updates the set.
            _databaseReference.child(item.id!!).setValue(clone, listener)
        }
    }

    suspend fun editItem(item: T): Boolean {
        return suspendCancellableCoroutine { cont ->
            // editItemAsync writes nothing and calls no listener for an item without an id.
            if (item.id == null) {
                cont.resume(false)
                return@suspendCancellableCoroutine
            }
            try {
                editItemAsync(item,
                    object : DatabaseReference.CompletionListener {
                        override fun onComplete(
                            error: DatabaseError?,
                            databaseReference: DatabaseReference
                        ) {
                            // A null error means the write succeeded, so true; any DatabaseError
                            // gives false rather than an exception.
                            cont.resume(error == null)
                        }

                    })
            } catch (e: Exception) {
                Debug.remote("FirebaseListDataSource exception editItem: $e")
                Debug.logEvent("ERROR_exception_editItem")
                // Only exceptions thrown synchronously by editItemAsync reach here; failures
                // reported through the listener resume with false instead.
                cont.resumeWithException(e)
            }
        }

    }

    fun removeItemAsync(id: String, listener: DatabaseReference.CompletionListener? = null) {
        Debug.remote("Removing "+this.javaClass.simpleName+" id=$id")
        // While listFlow is active, the deletion comes back through onChildRemoved, which drops
        // the matching item from the set.
        _databaseReference.child(id).removeValue(listener)
    }

    suspend fun removeItem(id: String): Boolean {
        return suspendCancellableCoroutine { cont ->
            try {
                removeItemAsync(id, object : DatabaseReference.CompletionListener {
                    override fun onComplete(error: DatabaseError?, databaseReference: DatabaseReference) {
                        // Resumes with true only when Firebase reports no error; the continuation
                        // waits until the completion callback runs.
                        cont.resume(error == null)
                    }

                })
            } catch (e: Exception) {
                Debug.remote("FirebaseListDataSource exception removeItem: $e")
                Debug.logEvent("ERROR_exception_removeItem")
                // Propagates a synchronous failure of removeItemAsync to the caller of removeItem
                // instead of returning false.
                cont.resumeWithException(e)
            }
        }
    }

}
