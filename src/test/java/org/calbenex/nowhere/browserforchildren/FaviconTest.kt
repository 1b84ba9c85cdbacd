/*
 * Checks how the bookmark list finds, downloads and caches row icons. A LocalServer serves pages
 * and a small PNG and records the path of each request. iconShown stores one bookmark, opens the
 * list and waits for the row's drawable. The tests cover the first download and the cache hit that
 * follows. They also cover the order of icon sources through PageDownloadManager and
 * ThumbnailManager, and a reused row that must not take an icon finishing after it was rebound.
 */
package org.calbenex.nowhere.browserforchildren

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.database.FirebaseDatabase
import org.calbenex.nowhere.browserforchildren.activity.BookmarkListActivity
import org.calbenex.nowhere.browserforchildren.activity.BookmarkListAdapter
import org.calbenex.nowhere.browserforchildren.entity.BookmarkEntity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class FaviconTest {
    private val server = LocalServer()
    /**
     * These are real PNG bytes, so a downloaded icon decodes into a bitmap.
     */
    private val png = ByteArrayOutputStream().also {
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    @After
    fun stopServer() = server.close()

    private fun page(path: String, head: String) = server.serve(path, "text/html", "<html><head>$head</head><body></body></html>".toByteArray())

    /** A children's device paired with [parent], whose shared database is empty. */
    private fun pairedWith(parent: String) {
        Config.pairedParent = parent
        Config.justInstalled = false
        freshDatabase()
    }

    /**
     * The id becomes the database key and is stored as null inside the value.
     */
    private fun store(bookmark: BookmarkEntity) =
        FirebaseDatabase.getInstance().getReference(Config.getFirebaseDatabaseRoot() + "/bookmarks/" + bookmark.id)
            .setValue(bookmark.copy(id = null))

    /** Opens the bookmark list and returns the icon of its one row once it has arrived. */
    private fun iconShown(bookmark: BookmarkEntity): BitmapDrawable {
        store(bookmark)
        val activity = Robolectric.buildActivity(BookmarkListActivity::class.java).setup().get()
        val recycler = activity.findViewById<RecyclerView>(R.id.recyclerView)
        waitUntil("bookmark row") { recycler.childCount == 1 }
        val row = recycler.getChildViewHolder(recycler.getChildAt(0)) as BookmarkListAdapter.ViewHolder
        waitUntil("icon") { row.bookmarkIcon.drawable != null }
        return row.bookmarkIcon.drawable as BitmapDrawable
    }

    @Test
    fun theRowShowsThePagesIconAndReadsItFromTheCacheNextTime() {
        pairedWith("pf4parent")
        // Of the two links, the expected requests show that the shortcut icon is fetched and that
        // its relative href resolves against the page's URL, while other.png is never fetched.
        page("/zoo.html", """<link rel="icon" href="other.png"><link rel="shortcut icon" href="img/zoo.png">""")
        server.serve("/img/zoo.png", "image/png", png)
        val bookmark = BookmarkEntity("zoo", "Zoo", "${server.base}/zoo.html", null, 5)
        iconShown(bookmark)
        assertEquals(listOf("/zoo.html", "/img/zoo.png"), server.requests)

        server.requests.clear()
        // The second showing is served from the cache, so the server sees no request at all.
        iconShown(bookmark)
        assertEquals(emptyList<String>(), server.requests)
    }

    @Test
    fun anIconUrlComesFirstThenTheIconLinkThenFaviconIco() {
        pairedWith("pf5parent")
        server.serve("/given.png", "image/png", png)
        // With an iconUrl given, only that file is fetched and the page itself is not loaded.
        iconShown(BookmarkEntity("a", "A", "${server.base}/a.html", "${server.base}/given.png", 1))
        assertEquals(listOf("/given.png"), server.requests)

        val found = ArrayList<String>()
        page("/b.html", """<link rel="icon" href="${server.base}/b.png">""")
        page("/c.html", "<title>no icon</title>")
        // found grows by one per page, so the wait targets 1 after b.html and 2 after c.html; a
        // page without an icon link reports none.
        for (path in listOf("/b.html", "/c.html")) {
            val manager = PageDownloadManager(server.base + path)
            manager.setDownloadListener(object : PageDownloadManager.DownloadListener {
                override fun onFaviconUrlFound(data: String) { found.add(data) }
                override fun onFaviconNotFound() { found.add("none") }
            })
            manager.startDownload()
            waitUntil("page $path") { found.size == if (path == "/b.html") 1 else 2 }
        }
        assertEquals(listOf("${server.base}/b.png", "none"), found)

        server.serve("/favicon.ico", "image/png", png)
        server.requests.clear()
        // For a page without an icon link, ThumbnailManager falls back to /favicon.ico at the
        // server root, after reading the page.
        val manager = ThumbnailManager("${server.base}/c.html")
        var icon: Bitmap? = null
        manager.setDownloadListener(object : ThumbnailManager.DownloadListener {
            override fun onDownloaded(bitmap: Bitmap) { icon = bitmap }
        })
        manager.startDownloadFaviconFromPage()
        waitUntil("favicon.ico") { icon != null }
        assertEquals(listOf("/c.html", "/favicon.ico"), server.requests)
        assertTrue(icon!!.width > 0)
    }

    @Test
    fun aReusedRowShowsNeitherTheIconNorTheLateDownloadOfItsLastBookmark() {
        pairedWith("pf6parent")
        server.serve("/a.png", "image/png", png)
        val release = CountDownLatch(1)
        // This route holds b.png back until release, so B's download is still in flight when the
        // holder is rebound.
        server.route("/b.png") { release.await(); it.sendResponseHeaders(200, png.size.toLong()); it.responseBody.write(png) }
        store(BookmarkEntity("a", "A", "${server.base}/a.html", "${server.base}/a.png", 1))
        store(BookmarkEntity("b", "B", "${server.base}/b.html", "${server.base}/b.png", 2))
        val activity = Robolectric.buildActivity(BookmarkListActivity::class.java).setup().get()
        val recycler = activity.findViewById<RecyclerView>(R.id.recyclerView)
        waitUntil("bookmarks") { recycler.adapter?.itemCount == 2 }
        val adapter = recycler.adapter as BookmarkListAdapter
        val holder = adapter.createViewHolder(recycler, 0)
        // B (modified 2) is at position 0 and A (modified 1) at position 1.
        adapter.bindViewHolder(holder, 1) // A: the newest comes first
        waitUntil("icon of A") { holder.bookmarkIcon.drawable != null }
        adapter.bindViewHolder(holder, 0) // B, whose icon is still on its way
        // Rebinding clears the previous bookmark's icon at once, before B's icon can arrive.
        assertNull(holder.bookmarkIcon.drawable)

        adapter.bindViewHolder(holder, 1)
        val iconOfA = holder.bookmarkIcon.drawable
        release.countDown()
        // Once B's icon is in the cache under "2" (B's modified value), its download has finished;
        // the extra second gives any late hand-off time to reach the holder.
        waitUntil("icon of B saved") { ThumbnailManager("${server.base}/b.png").apply { enableCache("2") }.isCached }
        val end = System.currentTimeMillis() + 1000
        waitUntil("B's download handed on") { System.currentTimeMillis() > end }
        // assertSame requires the very drawable that A's bind set, so B's late result must not
        // replace it.
        assertSame(iconOfA, holder.bookmarkIcon.drawable)
    }
}
