/*
 * Holds one app-wide list of allowed users, backed by a FirebaseListDataSource at the
 * "allowedUsers" path under the configured database root and run on an IO coroutine scope. Reads
 * go to the data source's listFlow and its cache. Edits and removals build or name a UserEntity
 * and hand it to the data source. reload cancels the scope and builds a new data source, so anyone
 * needing the new stream must call getUsersFlow again.
 */
package org.calbenex.nowhere.browserforchildren.repository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.StateFlow

import org.calbenex.nowhere.browserforchildren.Config
import org.calbenex.nowhere.browserforchildren.Debug
import org.calbenex.nowhere.browserforchildren.entity.UserEntity

object UsersRepository {
    private lateinit var dataSource: FirebaseListDataSource<UserEntity>
    /**
     * A var because reload replaces it; each data source is created with whichever scope is
     * current at that moment.
     */
    private var coroutineScope: CoroutineScope = CoroutineScope(Dispatchers.IO)
    private var usersFlow: StateFlow<DataFlowOperation<Set<UserEntity>>>

    /**
     * dataSource is lateinit, so initDataFlow must run before listFlow is read on the next
     * line.
     */
    init {
        initDataFlow()
        usersFlow = dataSource.listFlow
    }

    private fun initDataFlow() {
        dataSource =
            FirebaseListDataSource(
                UserEntity::class.java,
                "${Config.getFirebaseDatabaseRoot()}/allowedUsers",
                coroutineScope
            )
    }

    fun setUsersFlow(
        usersFlow: StateFlow<DataFlowOperation<Set<UserEntity>>>
    ) {
        this.usersFlow = usersFlow
    }

    /**
     * Reads through dataSource on every call, so after reload this returns the new source's flow,
     * not the one handed out earlier.
     */
    fun getUsersFlow(): StateFlow<DataFlowOperation<Set<UserEntity>>> = dataSource.listFlow

    fun getCachedUser(userId: String): UserEntity? =
        dataSource.getCachedItem(userId)

    fun getCachedUsers(): Set<UserEntity> = dataSource.cachedItems

    suspend fun editUser(
        id: String,
        name: String?,
        type: UserEntity.UserType
    ): Boolean {

        // The whole entity is rebuilt from the arguments, so id, name and type are written
        // together; name may be null.
        val editedUser = UserEntity(id, name, type)
        return dataSource.editItem(editedUser)

    }

    fun editUserAsync(
        id: String,
        name: String?,
        type: UserEntity.UserType
    ) {
        val user = UserEntity(id, name, type)
        dataSource.editItemAsync(user, null)

    }

    suspend fun removeUser(id: String): Boolean =
        dataSource.removeItem(id)

    fun reload() {
        Debug.remote("Resetting coroutineScope FirebaseDataSource from UsersRepository")
        // Cancelling first stops the old source's coroutines, and the new scope must exist before
        // initDataFlow because that call passes coroutineScope to the new source.
        coroutineScope.cancel()
        coroutineScope = CoroutineScope(Dispatchers.IO)
        initDataFlow()
    }
}
