/*
 * Drives the bookmark list under Robolectric against FirebaseDatabase.getInstance(), while a
 * LocalServer gives bookmarks real URLs. The helpers store entries under the current root's
 * bookmarks path and put the device in the parent role with a signed-in user and an empty
 * database. They also reach into the RecyclerView, its rows and the edit dialog. The tests cover
 * what children see and the wide two-column layout with its error card. They also cover adding,
 * editing and removing a bookmark together with the allowedDomains entry that goes with it, a
 * refused save, a shared URL and the URL check.
 */
package org.calbenex.nowhere.browserforchildren

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.database.FirebaseDatabase
import org.calbenex.nowhere.browserforchildren.activity.AlertCardLayout
import org.calbenex.nowhere.browserforchildren.activity.BookmarkEditFragment
import org.calbenex.nowhere.browserforchildren.activity.BookmarkListActivity
import org.calbenex.nowhere.browserforchildren.activity.BookmarkListAdapter
import org.calbenex.nowhere.browserforchildren.entity.BookmarkEntity
import org.calbenex.nowhere.browserforchildren.firebaselib.FirebaseAuth
import org.calbenex.nowhere.browserforchildren.repository.BookmarksRepository
import org.calbenex.nowhere.browserforchildren.ui.ValidationTextViewWatcher
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config as RobolectricConfig

@RunWith(RobolectricTestRunner::class)
class BookmarksTest {
    /**
     * JUnit builds a new instance for each test, so every test gets its own server, and stopServer
     * closes it afterwards.
     */
    private val server = LocalServer()

    @After
    fun stopServer() = server.close()

    /**
     * This is recomputed on each call because the root depends on the Config role and pairing that
     * each test sets first.
     */
    private fun bookmarks() = Config.getFirebaseDatabaseRoot() + "/bookmarks"

    /**
     * The id is the database key and the stored id field is null; modified sets the list order, so
     * an entry with modified 2 is listed above one with modified 1.
     */
    private fun store(id: String, name: String, modified: Long, iconUrl: String? = null) =
        FirebaseDatabase.getInstance().getReference(bookmarks()).child(id)
            .setValue(BookmarkEntity(null, name, "${server.base}/$id", iconUrl, modified))

    /**
     * Clearing justInstalled keeps the list from redirecting to the first-run screens. Sign-in is
     * awaited before the database is wiped.
     */
    private fun parents() {
        Config.changeToParent()
        Config.justInstalled = false
        waitUntil("sign-in") { FirebaseAuth.authenticated }
        freshDatabase()
    }

    private fun open(intent: Intent? = null): BookmarkListActivity =
        Robolectric.buildActivity(BookmarkListActivity::class.java, intent).setup().get()

    private fun BookmarkListActivity.list() = findViewById<RecyclerView>(R.id.recyclerView)

    /**
     * This builds and binds a new holder instead of reading laid-out children, so any position can
     * be checked whether or not the list has drawn it.
     */
    private fun BookmarkListActivity.row(position: Int): BookmarkListAdapter.ViewHolder {
        val adapter = list().adapter as BookmarkListAdapter
        return adapter.createViewHolder(list(), 0).also { adapter.bindViewHolder(it, position) }
    }

    /**
     * single() fails the test if no edit dialog, or more than one, is attached, which is why
     * callers wait for the previous one to close.
     */
    private fun BookmarkListActivity.dialog() =
        supportFragmentManager.fragments.filterIsInstance<BookmarkEditFragment>().single().requireView()

    private fun View.type(id: Int, text: String) = findViewById<TextInputEditText>(id).setText(text)

    @Test
    fun childrenSeeTheParentsBookmarksNewestFirstAndCannotEditThem() {
        Config.pairedParent = "pa1parent"
        Config.justInstalled = false
        freshDatabase()
        store("old", "Old", 1)
        store("new", "New", 2)
        val activity = open()
        waitUntil("bookmarks") { activity.list().adapter?.itemCount == 2 }
        // GridLayoutManager extends LinearLayoutManager, so it is this negative check that rules
        // out a grid.
        assertTrue(activity.list().layoutManager !is GridLayoutManager)
        assertTrue(activity.list().layoutManager is LinearLayoutManager)
        val first = activity.row(0)
        assertEquals("New", first.textName.text)
        assertEquals("Old", activity.row(1).textName.text)
        assertEquals(View.GONE, activity.findViewById<ImageButton>(R.id.buttonAdd).visibility)
        assertEquals(View.GONE, first.buttonEdit.visibility)
        assertEquals(View.GONE, first.buttonFilter.visibility)
    }

    @Test
    @RobolectricConfig(qualifiers = "w820dp-h600dp")
    fun wideScreensShowTwoColumnsAndAnErrorCardReloadsTheScreen() {
        parents()
        // With the bookmarks path denied, loading fails. The error card must show the access
        // message, and its button restarts the screen by finishing it and starting a new
        // BookmarkListActivity.
        FirebaseDatabase.deniedPaths.add(bookmarks())
        val activity = open()
        assertEquals(2, (activity.list().layoutManager as GridLayoutManager).spanCount)
        val card = activity.findViewById<AlertCardLayout>(R.id.alertTopError)
        waitUntil("error card") { card.visibility == View.VISIBLE }
        assertEquals(activity.getString(R.string.error_flow_operation_access), card.alertText.text)
        card.alertButton.performClick()
        assertTrue(activity.isFinishing)
        assertEquals(BookmarkListActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun parentsAddEditAndRemoveABookmark() {
        parents()
        val activity = open()
        activity.findViewById<ImageButton>(R.id.buttonAdd).performClick()
        waitUntil("add dialog") { activity.supportFragmentManager.fragments.any { it is BookmarkEditFragment } }
        var dialog = activity.dialog()
        assertEquals(activity.getString(R.string.add_bookmark), dialog.findViewById<TextView>(R.id.title).text)
        val update = dialog.findViewById<Button>(R.id.buttonUpdate)
        // An empty name is flagged as a required field and nothing is saved.
        update.performClick()
        assertEquals(activity.getString(R.string.error_required_field), dialog.findViewById<TextInputLayout>(R.id.nameInputLayout).error)
        dialog.type(R.id.textName, "Zoo")
        // Text with a space and no scheme fails the URL check; the null read below shows that
        // neither failed attempt wrote anything.
        dialog.type(R.id.textUrl, "zoo animals")
        update.performClick()
        assertEquals(activity.getString(R.string.error_invalid_url), dialog.findViewById<TextInputLayout>(R.id.urlInputLayout).error)
        assertNull(readDatabase(bookmarks()))

        dialog.type(R.id.textUrl, "https://www.zoo.example/animals")
        update.performClick()
        waitUntil("saved") { activity.list().adapter?.itemCount == 1 }
        val saved = readDatabase(bookmarks()) as Map<*, *>
        val id = saved.keys.single() as String
        // The key comes from the database's push ids, which are 20 characters long.
        assertEquals(20, id.length)
        assertEquals("Zoo", (saved[id] as Map<*, *>)["name"])
        assertTrue((saved[id] as Map<*, *>)["modified"] as Long > 0)
        // Saving also records the URL's host without the www prefix in allowedDomains, linked to
        // the bookmark by bookmarkId.
        val domain = (readDatabase(Config.getFirebaseDatabaseRoot() + "/allowedDomains") as Map<*, *>).values.single() as Map<*, *>
        assertEquals(mapOf("domainName" to "zoo.example", "bookmarkId" to id), domain)

        // The icon URL is written straight to the database, bypassing the dialog. Waiting for the
        // repository cache to see it means the edit starts from a bookmark that already has it.
        // The later check then shows that renaming keeps this field even though the dialog does
        // not show it.
        FirebaseDatabase.getInstance().getReference(bookmarks()).child(id).child("iconUrl").setValue("${server.base}/zoo.png")
        waitUntil("icon url") { BookmarksRepository.getCachedBookmark(id)?.iconUrl != null }
        activity.row(0).buttonEdit.performClick()
        waitUntil("edit dialog") { activity.supportFragmentManager.fragments.any { it is BookmarkEditFragment } }
        dialog = activity.dialog()
        assertEquals("Zoo", dialog.findViewById<TextInputEditText>(R.id.textName).text.toString())
        dialog.type(R.id.textName, "City zoo")
        dialog.findViewById<Button>(R.id.buttonUpdate).performClick()
        waitUntil("renamed") { (readDatabase("${bookmarks()}/$id") as Map<*, *>)["name"] == "City zoo" }
        assertEquals("${server.base}/zoo.png", (readDatabase("${bookmarks()}/$id") as Map<*, *>)["iconUrl"])

        // The old dialog must be gone before the next one opens, or dialog() would find two.
        waitUntil("dialog closed") { activity.supportFragmentManager.fragments.none { it is BookmarkEditFragment } }
        activity.row(0).buttonEdit.performClick()
        waitUntil("edit dialog") { activity.supportFragmentManager.fragments.any { it is BookmarkEditFragment } }
        // Removing deletes both the bookmark and its allowedDomains entry.
        activity.dialog().findViewById<Button>(R.id.buttonRemove).performClick()
        waitUntil("removed") { readDatabase(bookmarks()) == null && readDatabase(Config.getFirebaseDatabaseRoot() + "/allowedDomains") == null }

        // A bookmark without an id is not written, and its edit ends at once.
        assertFalse(runBlocking { withTimeout(5000) { BookmarksRepository.editBookmark(null, "Zoo", "https://zoo.example/", null, 1) } })
        assertNull(readDatabase(bookmarks()))
    }

    @Test
    fun aRefusedSaveShowsItsMessageAndASharedUrlOpensTheAddDialog() {
        parents()
        // A shared text may hold more than a URL: the add dialog is expected to open with just the
        // URL, which ends at the next space.
        val shared = Intent(Intent.ACTION_SEND).setClass(RuntimeEnvironment.getApplication(), BookmarkListActivity::class.java)
            .putExtra(Intent.EXTRA_TEXT, "Look at this: https://kids.example/games?level=2 and more")
        val activity = open(shared)
        waitUntil("add dialog") { activity.supportFragmentManager.fragments.any { it is BookmarkEditFragment } }
        val dialog = activity.dialog()
        assertEquals("https://kids.example/games?level=2", dialog.findViewById<TextInputEditText>(R.id.textUrl).text.toString())

        // Access is denied only after the dialog is open, so only the save fails. The dialog shows
        // the access message and keeps its update button enabled so the user can try again.
        FirebaseDatabase.deniedPaths.add(bookmarks())
        dialog.type(R.id.textName, "Games")
        dialog.findViewById<Button>(R.id.buttonUpdate).performClick()
        val error = dialog.findViewById<TextView>(R.id.errorText)
        waitUntil("error") { error.visibility == View.VISIBLE }
        assertEquals(activity.getString(R.string.error_flow_operation_access), error.text)
        assertTrue(dialog.findViewById<Button>(R.id.buttonUpdate).isEnabled)
    }

    @Test
    fun onlyWebAddressesPassTheUrlCheck() {
        // Only http and https with a host pass; a missing scheme, an empty host, another scheme or
        // a space in the host are all rejected.
        assertTrue(ValidationTextViewWatcher.IsValidUrl("https://www.zoo.example/animals?kind=cats"))
        assertTrue(ValidationTextViewWatcher.IsValidUrl("http://kids.example"))
        for (bad in listOf("kids.example", "https://", "ftp://files.example/a", "http://zoo animals"))
            assertFalse(bad, ValidationTextViewWatcher.IsValidUrl(bad))
    }
}
