/*
 * Exposes the users held by UsersRepository as a StateFlow and wraps the remove and edit calls in
 * cold flows that each have a time limit. Each operation flow first emits Init, then emits
 * Success(true), an ACCESS error when the repository returns false, or a TIMEOUT error when the
 * repository call doesn't finish within timeout. Nothing runs until a caller collects the returned
 * flow.
 */
package org.calbenex.nowhere.browserforchildren.viewmodel

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withTimeoutOrNull
import org.calbenex.nowhere.browserforchildren.Debug
import org.calbenex.nowhere.browserforchildren.entity.UserEntity
import org.calbenex.nowhere.browserforchildren.repository.DataFlowOperation
import org.calbenex.nowhere.browserforchildren.repository.UsersRepository

class UsersViewModel: ViewModel() {
    val usersFlow: StateFlow<DataFlowOperation<Set<UserEntity>>> = UsersRepository.getUsersFlow()

    /**
     * The limit is in milliseconds and is passed to withTimeoutOrNull, so 10000 gives each remove
     * or edit ten seconds.
     */
    val timeout = 10000L

    init {
        Debug.local("UsersViewModel created")
    }

    fun getCachedUser(id: String): UserEntity? {
        return UsersRepository.getCachedUser(id)
    }

    override fun onCleared() {
        super.onCleared()

        Debug.local("UsersViewModel destroyed")
    }

    fun removeUser(userId: String): Flow<DataFlowOperation<Boolean>> = flow<DataFlowOperation<Boolean>> {
        emit(DataFlowOperation.Init())

        // withTimeoutOrNull returns null only when the time runs out; otherwise it returns the
        // Unit from emit, so a non-null result means Success or ACCESS was already emitted.
        val result = withTimeoutOrNull(timeout) {
            val removed = UsersRepository.removeUser(userId)
            if (removed)
                emit(DataFlowOperation.Success(true))
            else
                emit(DataFlowOperation.Error(DataFlowOperation.ErrorType.ACCESS))
        }

        if (result == null) {
            emit(DataFlowOperation.Error(DataFlowOperation.ErrorType.TIMEOUT))
        }
    }

    fun editUser(userId: String, name: String?, type: UserEntity.UserType): Flow<DataFlowOperation<Boolean>> = flow<DataFlowOperation<Boolean>> {
        emit(DataFlowOperation.Init())

        val result = withTimeoutOrNull(timeout) {
            val edited = UsersRepository.editUser(userId, name, type)
            if (edited)
                emit(DataFlowOperation.Success(true))
            else
                emit(DataFlowOperation.Error(DataFlowOperation.ErrorType.ACCESS))
        }

        if (result == null) {
            emit(DataFlowOperation.Error(DataFlowOperation.ErrorType.TIMEOUT))
        }
    }

    fun reload() {
        UsersRepository.reload()
    }
}
