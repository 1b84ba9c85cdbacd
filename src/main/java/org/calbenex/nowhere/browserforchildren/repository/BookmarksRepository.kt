/*
 * Keeps one bookmark store for the whole app, backed by a FirebaseListDataSource of BookmarkEntity
 * under the configured database root plus "/bookmarks". Every read and write is delegated to that
 * data source, which runs its work on an IO coroutine scope owned by this object. Calling reload
 * cancels that scope and builds a new data source on a fresh scope.
 */
package org.calbenex.nowhere.browserforchildren.repository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.StateFlow

import org.calbenex.nowhere.browserforchildren.Config
import org.calbenex.nowhere.browserforchildren.Debug
import org.calbenex.nowhere.browserforchildren.entity.BookmarkEntity

//
//  Provides an internal cached list of bookmarks in the data source
//
object BookmarksRepository {

    //  Scope for the data synchronization of the entire app
    private var coroutineScope = CoroutineScope(Dispatchers.IO)

    /**
     * reload replaces this object. Because the getters read it on every call, they always reach
     * the current data source.
     */
    private lateinit var dataSource: FirebaseListDataSource<BookmarkEntity>
    private lateinit var bookmarksFlow: StateFlow<DataFlowOperation<Set<BookmarkEntity>>>

    /**
     * initDataFlow must run first; reading the lateinit dataSource before it is set would throw.
     */
    init {
        initDataFlow()
        bookmarksFlow = dataSource.listFlow
    }

    private fun initDataFlow() {
        dataSource = FirebaseListDataSource(
            BookmarkEntity::class.java,
            Config.getFirebaseDatabaseRoot() + "/bookmarks",
            coroutineScope
        )
    }

    fun setBookmarksFlow(bookmarksFlow: StateFlow<DataFlowOperation<Set<BookmarkEntity>>>) {
        this.bookmarksFlow = bookmarksFlow
    }

    /**
     * Callers that kept the flow returned before a reload still hold the old source's flow.
     */
    fun getBookmarksFlow(): StateFlow<DataFlowOperation<Set<BookmarkEntity>>> {
        return dataSource.listFlow
    }

    fun getCachedBookmark(id: String): BookmarkEntity? {
        return dataSource.getCachedItem(id)
    }

    fun getCachedBookmarks(): Set<BookmarkEntity> {
        return dataSource.cachedItems
    }

    suspend fun editBookmark(
        id: String?,
        name: String?,
        url: String?,
        iconUrl: String?,
        modified: Long
    ): Boolean {
        // A new entity is built from the arguments, and the Boolean result comes straight from the
        // data source's editItem.
        return dataSource.editItem(
            BookmarkEntity(
                id,
                name,
                url,
                iconUrl,
                modified
            )
        )
    }

    fun editBookmarkAsync(
        id: String,
        name: String?,
        url: String?,
        iconUrl: String?,
        modified: Long
    ) {
        // Unlike editBookmark, this does not suspend and returns no result; the second argument is
        // passed as null.
        dataSource.editItemAsync(
            BookmarkEntity(
                id,
                name,
                url,
                iconUrl,
                modified
            ),
            null
        )
    }

    suspend fun removeBookmark(id: String): Boolean {
        return dataSource.removeItem(id)
    }

    fun reload() {
        Debug.remote("Resetting coroutineScope FirebaseDataSource from BookmarksRepository")
        // The scope is swapped before initDataFlow reads it, so the new data source is built on
        // the live scope instead of the cancelled one.
        coroutineScope.cancel()
        coroutineScope = CoroutineScope(Dispatchers.IO)

        //  This recreates the firebase data source
        initDataFlow()
    }
}
