/*
 * Exercises the browser screens through Robolectric's WebView shadow. The tests call the
 * WebViewClient's callbacks by hand with requests from request(), and the shadow records loads,
 * history moves and reloads. store writes a bookmark plus numbered allowedDomains entries under
 * the current root. tapBookmark opens the list, waits for its single row and returns the intent
 * that a tap starts. The tests follow a child from a bookmark into BrowserActivity and check how
 * Filter matches domains and bookmark ids. They also walk a parent through
 * RuleEditorBrowserActivity, which logs requests per domain and turns checked domains into
 * allowedDomains entries.
 */
package org.calbenex.nowhere.browserforchildren

import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.database.FirebaseDatabase
import org.calbenex.nowhere.browserforchildren.activity.BookmarkListActivity
import org.calbenex.nowhere.browserforchildren.activity.BookmarkListAdapter
import org.calbenex.nowhere.browserforchildren.activity.ListHitsActivity
import org.calbenex.nowhere.browserforchildren.data.AllowedDomainEntity
import org.calbenex.nowhere.browserforchildren.entity.BookmarkEntity
import org.calbenex.nowhere.browserforchildren.firebaselib.FirebaseAuth
import org.calbenex.nowhere.browserforchildren.ui.BrowserActivity
import org.calbenex.nowhere.browserforchildren.ui.ListViewInsideScrollView
import org.calbenex.nowhere.browserforchildren.ui.RuleEditorBrowserActivity
import org.calbenex.nowhere.browserforchildren.ui.RuleEditorListAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BrowserTest {
    private fun root() = FirebaseDatabase.getInstance().getReference(Config.getFirebaseDatabaseRoot())

    /**
     * Each pair is (bookmarkId, domain), and entry i gets the key bookmarkId followed by i, so b1
     * with two pairs writes b10 and b11. As the filter test shows, a null bookmarkId allows the
     * domain for every bookmark.
     */
    private fun store(bookmarkId: String, url: String, vararg allowed: Pair<String?, String>) {
        root().child("bookmarks/$bookmarkId").setValue(BookmarkEntity(null, bookmarkId, url, "", 1))
        allowed.forEachIndexed { i, (bookmark, domain) ->
            root().child("allowedDomains/$bookmarkId$i").setValue(AllowedDomainEntity(null, domain, bookmark))
        }
    }

    /**
     * This is a GET for url with no headers, no gesture and no redirect, not for the main frame;
     * it holds all that shouldInterceptRequest is given here.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = false
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /** Opens the bookmark list as the app does and taps the first row's [button] (null: the row). */
    private fun tapBookmark(button: ((BookmarkListAdapter.ViewHolder) -> android.view.View)?): Intent {
        // The wait below expects exactly one item, so each caller stores a single bookmark first.
        val list = Robolectric.buildActivity(BookmarkListActivity::class.java).setup().get()
        val recycler = list.findViewById<RecyclerView>(R.id.recyclerView)
        waitUntil("bookmarks") { recycler.adapter?.itemCount == 1 }
        val adapter = recycler.adapter as BookmarkListAdapter
        val row = adapter.createViewHolder(recycler, 0).also { adapter.bindViewHolder(it, 0) }
        (button?.invoke(row) ?: row.itemView).performClick()
        // The caller passes this intent on to build the next activity, as the app would.
        return shadowOf(list).nextStartedActivity
    }

    @Test
    fun theBrowserLoadsTheBookmarkAndLetsOnlyItsAllowedDomainsThrough() {
        Config.pairedParent = "pb2parent"
        Config.justInstalled = false
        freshDatabase()
        store("b1", "https://www.kids.example/start", "b1" to "kids.example")
        val intent = tapBookmark(null)
        // The intent is taken before the filter has loaded; this wait makes the browser's first
        // checks see the allowed domains.
        waitUntil("allowed domains") { Filter.getInstance().isUrlAllowed("https://kids.example/", "b1") }

        val controller = Robolectric.buildActivity(BrowserActivity::class.java, intent).setup()
        var activity = controller.get()
        var webView = activity.findViewById<WebView>(R.id.browser_webview)
        assertEquals("https://www.kids.example/start", shadowOf(webView).lastLoadedUrl)
        val client = shadowOf(webView).webViewClient
        // onPageStarted is expected to update the address bar.
        client.onPageStarted(webView, "https://kids.example/page2", null)
        assertEquals("https://kids.example/page2", activity.findViewById<TextView>(R.id.txt_url).text.toString())
        // A null result lets the request go ahead; a blocked request gets a response whose body
        // stream is empty.
        assertNull(client.shouldInterceptRequest(webView, request("https://kids.example/picture.png")))
        val blocked = client.shouldInterceptRequest(webView, request("https://ads.example/track.js"))!!
        assertEquals(0, blocked.data.available())
        client.onPageFinished(webView, "https://kids.example/page2")

        // Two history entries give back and forward something to act on, and each button is
        // expected to call its WebView method exactly once.
        shadowOf(webView).pushEntryToHistory("https://www.kids.example/start") // the engine's history
        shadowOf(webView).pushEntryToHistory("https://kids.example/page2")
        activity.findViewById<ImageButton>(R.id.but_back).performClick()
        activity.findViewById<ImageButton>(R.id.but_forward).performClick()
        activity.findViewById<ImageButton>(R.id.but_reload).performClick()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertEquals(1, shadowOf(webView).goForwardInvocations)
        assertEquals(1, shadowOf(webView).reloadInvocations)

        // recreate destroys and rebuilds the activity; the new WebView must load the last started
        // page, page2, not the bookmark's start URL.
        controller.recreate()
        activity = controller.get()
        webView = activity.findViewById(R.id.browser_webview)
        assertEquals("https://kids.example/page2", shadowOf(webView).lastLoadedUrl)
        // The bookmarks button leaves the browser by finishing it.
        activity.findViewById<ImageButton>(R.id.but_bookmarks).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun filterMatchesTheExactDomainOfTheBookmarksEntries() {
        Config.changeToChildren() // whose root follows the paired parent
        Config.pairedParent = "pc3before"
        freshDatabase()
        // The first root is saved so that the end of the test can write to it after pairing has
        // moved on.
        val rootBefore = Config.getFirebaseDatabaseRoot()
        Config.pairedParent = "pc3parent"
        freshDatabase()
        store("b1", "https://kids.example/", "b1" to "kids.example", null to "shared.example")
        val filter = Filter.getInstance()
        waitUntil("allowed domains") { filter.isUrlAllowed("https://kids.example/", "b1") }
        // The www prefix counts as the same domain but another subdomain does not. The b1 entry
        // does not cover bookmark b9, the entry with a null bookmarkId allows any bookmark, and
        // unparsable text is refused.
        assertTrue(filter.isUrlAllowed("https://www.kids.example/a?b=c", "b1"))
        assertFalse(filter.isUrlAllowed("https://games.kids.example/", "b1"))
        assertFalse(filter.isUrlAllowed("https://kids.example/", "b9"))
        assertTrue(filter.isUrlAllowed("https://shared.example/", "b9"))
        assertFalse(filter.isUrlAllowed("not a url", "b1"))

        // The root that the repository left feeds it no more.
        FirebaseDatabase.getInstance().getReference("$rootBefore/allowedDomains/old").setValue(AllowedDomainEntity(null, "old.example", null))
        // Reading the entry back proves that the write landed, so the false that follows can only
        // come from the filter no longer listening to that root.
        assertEquals("old.example", (readDatabase("$rootBefore/allowedDomains/old") as Map<*, *>)["domainName"])
        assertFalse(filter.isUrlAllowed("https://old.example/", "b1"))
    }

    @Test
    fun theRuleEditorLogsRequestsByDomainAndAllowsTheCheckedOnes() {
        Config.changeToParent()
        Config.justInstalled = false
        waitUntil("sign-in") { FirebaseAuth.authenticated }
        freshDatabase()
        store("b2", "https://zoo.example/", "b2" to "zoo.example")
        waitUntil("allowed domains") { Filter.getInstance().isUrlAllowed("https://zoo.example/", "b2") }
        // For parents, the row's filter button opens the rule editor with the bookmark.
        val intent = tapBookmark { it.buttonFilter }
        assertEquals(RuleEditorBrowserActivity::class.java.name, intent.component!!.className)

        val activity = Robolectric.buildActivity(RuleEditorBrowserActivity::class.java, intent).setup().get()
        val webView = activity.findViewById<WebView>(R.id.browser_webview)
        assertEquals("https://zoo.example/", shadowOf(webView).lastLoadedUrl)
        val client = shadowOf(webView).webViewClient
        client.onPageStarted(webView, "https://zoo.example/", null)
        // Four requests over three domains: zoo.example once, ads.example once and cdn.example
        // twice.
        for (url in listOf("https://zoo.example/", "https://ads.example/x.js", "https://cdn.example/a.js", "https://cdn.example/b.js")) {
            client.shouldInterceptRequest(webView, request(url))
        }
        val list = activity.findViewById<ListViewInsideScrollView>(R.id.listPageActivity)
        val adapter = list.adapter as RuleEditorListAdapter
        // Logging is asynchronous, so this waits for all three domains and for zoo.example's hit
        // to be counted.
        waitUntil("access log") { adapter.count == 3 && adapter.getItem(0).numHits == 1 }
        // zoo.example leads because it is checked, and then cdn.example (2 hits) comes before
        // ads.example (1 hit). Both orders in this test fit checked domains first, then more hits
        // first.
        assertEquals(listOf("zoo.example" to 1, "cdn.example" to 2, "ads.example" to 1),
            (0 until 3).map { adapter.getItem(it).domainName to adapter.getItem(it).numHits })
        assertEquals(listOf(true, false, false), (0 until 3).map { adapter.getItem(it).isChecked })
        // isFiltered marks the domains that the current rules block.
        assertEquals(listOf(false, true, true), (0 until 3).map { adapter.getItem(it).isFiltered })

        val cdnRow = adapter.getView(1, null, list)
        assertEquals(activity.getString(R.string.filtered_in_parenthesis), cdnRow.findViewById<TextView>(R.id.domain_filtered).text)
        // Ticking cdn.example allows it and unticking zoo.example disallows it; the waits below go
        // through Filter, which sees the saved rules.
        cdnRow.findViewById<CheckBox>(R.id.domainCheckbox).performClick()
        adapter.getView(0, null, list).findViewById<CheckBox>(R.id.domainCheckbox).performClick()
        waitUntil("rules saved") { Filter.getInstance().isUrlAllowed("https://cdn.example/c.js", "b2") }
        waitUntil("zoo disallowed") { !Filter.getInstance().isUrlAllowed("https://zoo.example/", "b2") }
        // The stored rules now hold only cdn.example for b2, so zoo.example's entry was removed.
        val stored = (readDatabase(Config.getFirebaseDatabaseRoot() + "/allowedDomains") as Map<*, *>).values
        assertEquals(listOf(mapOf("domainName" to "cdn.example", "bookmarkId" to "b2")), stored.toList())
        // one more request redraws the list: the ticks and the checked-first sort follow the clicks
        client.shouldInterceptRequest(webView, request("https://ads.example/y.js"))
        waitUntil("redraw") { (0 until 3).any { adapter.getItem(it).domainName == "ads.example" && adapter.getItem(it).numHits == 2 } }
        assertEquals(listOf("cdn.example" to true, "ads.example" to false, "zoo.example" to false),
            (0 until 3).map { adapter.getItem(it).domainName to adapter.getItem(it).isChecked })
        assertTrue(adapter.getView(0, null, list).findViewById<CheckBox>(R.id.domainCheckbox).isChecked)

        // cdnRow was built before the redraw and still shows cdn.example. Tapping its hit count
        // opens ListHitsActivity with that domain's URLs, in request order, in the accessLog
        // extra.
        cdnRow.findViewById<TextView>(R.id.domain_num_hits).performClick()
        val hits = shadowOf(activity).nextStartedActivity
        assertEquals(listOf("https://cdn.example/a.js", "https://cdn.example/b.js"), hits.getStringArrayExtra("accessLog")!!.toList())
        val hitsActivity = Robolectric.buildActivity(ListHitsActivity::class.java, hits).setup().get()
        assertEquals(2, hitsActivity.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount)
        hitsActivity.findViewById<Button>(R.id.buttonDismiss).performClick()
        assertTrue(hitsActivity.isFinishing)

        // Reload empties the log but keeps the checked domains, so only cdn.example stays listed,
        // still ticked, and the WebView is reloaded once.
        activity.findViewById<ImageButton>(R.id.but_reload).performClick()
        waitUntil("log cleared") { adapter.count == 1 }
        assertEquals("cdn.example", adapter.getItem(0).domainName)
        assertTrue(adapter.getItem(0).isChecked)
        assertEquals(1, shadowOf(webView).reloadInvocations)
    }
}
