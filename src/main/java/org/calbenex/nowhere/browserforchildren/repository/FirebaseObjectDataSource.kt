package org.calbenex.nowhere.browserforchildren.repository

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ServerValue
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
import org.calbenex.nowhere.browserforchildren.entity.MappableEntity
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Mirrors one database node at `root` as a T. `flow` streams its changes and the edit and remove
 * calls write the whole node.
 */
class FirebaseObjectDataSource<T : MappableEntity>(
    val type: Class<T>,
    val root: String,
    private val externalScope: CoroutineScope
) {
    private var _item: T? = null

    /**
     * when there is one writer to the object?
     */
    fun getCachedItem(): T? {
        return _item
    }

    /**
     * Reference to the root location in the firebase database
     */
    private val _databaseReference: DatabaseReference

    init {
        Debug.local("FirebaseObjectDataSource() constructor on ${type.simpleName}")
        Debug.local("  setting root ${type.simpleName} root=$root")
        this._databaseReference = Firebase.database.getReference(root)
    }

    /**
     * A flow of objects with an initial value
     */
    val flow: StateFlow<DataFlowOperation<T>> = callbackFlow {
        // Create the ValueEventListener
        val listener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // Handle the received data or null
                Debug.remote("  onDataChange ${type.simpleName} " +
                        "item=${dataSnapshot.value}")
                // getValue returns null when the node is absent, for example after removeRoot, so
                // a deletion arrives as BAD_DATA rather than as a value.
                _item = dataSnapshot.getValue(type)
                if (_item == null) {
                    trySend(DataFlowOperation.Error(DataFlowOperation.ErrorType.BAD_DATA))
                } else {
                    trySend(DataFlowOperation.Success(_item!!))
                }

            }

            override fun onCancelled(databaseError: DatabaseError) {
                // Handle errors
                Debug.remote("  database error!! ")
                // Access errors are only reported through the flow. `_item` keeps its last value.
                trySend(DataFlowOperation.Error(DataFlowOperation.ErrorType.ACCESS))
            }
        }
        // Add the listener to your Firebase database reference
        Debug.local("  starting Flow ${type.simpleName}")
        // Resets the cache each time the flow (re)starts, so getCachedItem returns null until the
        // first onDataChange.
        this@FirebaseObjectDataSource._item = null
        this@FirebaseObjectDataSource._databaseReference.addValueEventListener(listener)
        // Clean up the listener when the Flow is no longer active
        awaitClose {
            Debug.local("  closing Flow ${type.simpleName}")
            _databaseReference.removeEventListener(listener)
        }
    }.stateIn(externalScope,
        SharingStarted.WhileSubscribed(2*60*1000),
        initialValue = DataFlowOperation.Init())


    /**
     * Set the values at the root location as the item, add server time stamp
     */
    fun editAsyncWithServerTimestamp(item: T,
                    completionListener: DatabaseReference.CompletionListener? = null) {

        Debug.remote("Editing $item")
        val map = item.toMap().orEmpty().toMutableMap()
        // Overwrites any "timestamp" entry from toMap with the server placeholder, which the
        // database replaces with its own epoch milliseconds.
        map["timestamp"] = ServerValue.TIMESTAMP
        // setValue replaces the whole node: keys missing from the map are deleted.
        this._databaseReference.setValue(map, completionListener)
    }

    /**
     * Convert the firebase Async editWithServerTimestamp into a suspend
     * Result is a success or failure as boolean
     */
    suspend fun editWithServerTimestamp(item: T): Boolean = suspendCancellableCoroutine {
        // The completion listener fires once per write. A database error resumes with false, while
        // an exception thrown synchronously by the write is rethrown to the caller. Cancelling the
        // caller does not cancel the write.
        continuation ->
        try {
            val onCompleteListener = object : DatabaseReference.CompletionListener {
                override fun onComplete(error: DatabaseError?, ref: DatabaseReference) {
                    if (error != null) {
                        continuation.resume(false)
                    } else {
                        continuation.resume(true)
                    }
                }
            }
            editAsyncWithServerTimestamp(item, onCompleteListener)
        } catch (e: Exception) {
            Debug.remote("FirebaseListDataSource exception editWithServerTimestamp: $e")
            Debug.logEvent("ERROR_exception_editWithServerTimestamp")
            continuation.resumeWithException(e)
        }
    }


    /**
     * Set the values at the root location as the item
     */
    fun editAsync(item: T, completionListener: DatabaseReference.CompletionListener? = null) {
        Debug.remote("Editing $item")
        // Writes the object itself, so "timestamp" keeps whatever value the item holds. The whole
        // node is replaced here too.
        this._databaseReference.setValue(item, completionListener)
    }

    /**
     * Convert the firebase Async editAsync into a suspend
     * Result is a success or failure as boolean
     */
    suspend fun edit(item: T): Boolean = suspendCancellableCoroutine {
        continuation ->
        try {
            val onCompleteListener = object : DatabaseReference.CompletionListener {
                override fun onComplete(error: DatabaseError?, ref: DatabaseReference) {
                    if (error != null) {
                        continuation.resume(false)
                    } else {
                        continuation.resume(true)
                    }
                }
            }
            editAsync(item, onCompleteListener)
        } catch (e: Exception) {
            Debug.remote("FirebaseListDataSource exception edit: $e")
            Debug.logEvent("ERROR_exception_edit")
            continuation.resumeWithException(e)
        }
    }

    /**
     * set root to null
     */
    fun removeRootAsync(completionListener: DatabaseReference.CompletionListener? = null) {
        Debug.remote("Removing ${this::class.java.simpleName}"+
                "root: $root")
        // Deleting the node makes active flow collectors receive BAD_DATA through onDataChange.
        this._databaseReference.removeValue(completionListener)
    }

    /**
     * Convert the firebase Async remove into a suspend
     * Result is a success or failure as boolean
     */
    suspend fun removeRoot(): Boolean = suspendCancellableCoroutine {
        continuation ->
        try {
            val onCompleteListener = object : DatabaseReference.CompletionListener {
                override fun onComplete(error: DatabaseError?, ref: DatabaseReference) {
                    if (error != null) {
                        continuation.resume(false)
                    } else {
                        continuation.resume(true)
                    }
                }
            }
            removeRootAsync( onCompleteListener)
        } catch (e: Exception) {
            Debug.remote("FirebaseListDataSource exception asyncListenerToSuspend: $e")
            Debug.logEvent("ERROR_exception_asyncListenerToSuspend")
            continuation.resumeWithException(e)
        }
    }


    /**
     * A utility wrapper to make the classic write to RTDB with completionhandler able
     * to be invoked with one call as suspend
     */
    private suspend fun asyncListenerToSuspend(
        callback: (DatabaseReference.CompletionListener) -> Unit
    ): Boolean = suspendCancellableCoroutine { continuation ->
        try {
            callback(object : DatabaseReference.CompletionListener {
                override fun onComplete(error: DatabaseError?, ref: DatabaseReference) {
                    if (error != null) {
                        continuation.resume(false)
                    } else {
                        continuation.resume(true)
                    }
                }
            })
        } catch (e: Exception) {
            Debug.remote("FirebaseListDataSource exception asyncListenerToSuspend: $e")
            Debug.logEvent("ERROR_exception_asyncListenerToSuspend")
            continuation.resumeWithException(e)
        }
    }

}
