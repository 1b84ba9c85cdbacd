/*
 * Exposes bookmark and user state from the two repositories and turns adding, editing and removing
 * bookmarks into cold flows that report progress as DataFlowOperation. Nothing runs until a caller
 * collects one of these flows. Once collected, each flow emits Init, then one of Success(true),
 * Error(ACCESS) or Error(TIMEOUT). An edit also records the bookmark's domain in
 * AllowedDomainRepository under the bookmark id, and a successful removal deletes those domains.
 */
package org.calbenex.nowhere.browserforchildren.viewmodel

import androidx.lifecycle.ViewModel

import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flow

import org.calbenex.nowhere.browserforchildren.Debug
import org.calbenex.nowhere.browserforchildren.Tools
import org.calbenex.nowhere.browserforchildren.UrlTools
import org.calbenex.nowhere.browserforchildren.data.AllowedDomainRepository
import org.calbenex.nowhere.browserforchildren.entity.BookmarkEntity
import org.calbenex.nowhere.browserforchildren.entity.UserEntity
import org.calbenex.nowhere.browserforchildren.repository.BookmarksRepository
import org.calbenex.nowhere.browserforchildren.repository.DataFlowOperation
import org.calbenex.nowhere.browserforchildren.repository.UsersRepository

class BookmarksViewModel() : ViewModel() {


    val bookmarksFlow: StateFlow<DataFlowOperation<Set<BookmarkEntity>>> =
        BookmarksRepository.getBookmarksFlow()

    /**
     * Milliseconds, so 10 seconds, covering the whole block of each operation, both repository
     * calls included.
     */
    val timeout = 10000L

    /**
     * Read once at construction, so if UsersRepository.reload later swaps its data source, this
     * property still holds the earlier flow.
     */
    val usersFlow: StateFlow<DataFlowOperation<Set<UserEntity>>> = UsersRepository.getUsersFlow()

    fun getCachedBookmark(id: String): BookmarkEntity? =
        BookmarksRepository.getCachedBookmark(id)

    init {
        Debug.local("BookmarksViewModel created")
    }

    override fun onCleared() {

        super.onCleared()
        Debug.local("BookmarksViewModel destroyed")
    }

    fun addBookmark(
        name: String,
        url: String,
        iconUrl: String?,
    ): Flow<DataFlowOperation<Boolean>> {

        // Adding is an edit with a fresh 20-character id, so the bookmark and its allowed domains
        // share that id.
        val id = Tools.getRandomString(20)

        return editBookmark(
            id = id,
            name = name,
            url = url,
            iconUrl = iconUrl
        )
    }

    fun editBookmark(
        id: String,
        name: String,
        url: String,
        iconUrl: String?,
    ): Flow<DataFlowOperation<Boolean>> {

        return flow {
            emit(DataFlowOperation.Init())

            val result = withTimeoutOrNull(timeout) {

                // The timestamp is taken when the flow is collected, not when editBookmark is
                // called.
                val success = BookmarksRepository.editBookmark(
                    id = id,
                    name = name,
                    url = url,
                    iconUrl = iconUrl,
                    modified = System.currentTimeMillis(),
                )

                // Runs even if the bookmark write failed; both must return true for Success,
                // otherwise ACCESS is reported.
                val successDomains =
                    AllowedDomainRepository.getInstance().addAllowedDomain(id, UrlTools.getDomainName(url))
                if (success && successDomains) {
                    emit(DataFlowOperation.Success(true))
                } else {
                    emit(DataFlowOperation.Error(DataFlowOperation.ErrorType.ACCESS))
                }
            }

            // withTimeoutOrNull returns the block's last value (Unit from emit) when it finishes
            // and null only on timeout. For example, a repository call taking 12 seconds is
            // cancelled with nothing emitted, and then TIMEOUT follows.
            result ?: emit(DataFlowOperation.Error(DataFlowOperation.ErrorType.TIMEOUT))
        }
    }

    fun removeBookmark(
        id: String,
    ): Flow<DataFlowOperation<Boolean>> {

        return flow {
            emit(DataFlowOperation.Init())

            val result = withTimeoutOrNull(timeout) {

                val success = BookmarksRepository.removeBookmark(id)

                // Domains are deleted only after the bookmark removal succeeds, and the result of
                // that deletion does not affect the Success emitted.
                if (success) {
                    AllowedDomainRepository.getInstance().deleteAllAllowedDomains(id)
                    emit(DataFlowOperation.Success(true))
                } else {
                    emit(DataFlowOperation.Error(DataFlowOperation.ErrorType.ACCESS))
                }
            }

            result ?: emit(DataFlowOperation.Error(DataFlowOperation.ErrorType.TIMEOUT))
        }

    }

    fun reload() {
        // Only the bookmarks repository is reloaded; users are left as they are.
        BookmarksRepository.reload()
    }

}
