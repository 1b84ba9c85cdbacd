/*
 * Exercises the parents' version screens: the device list and its edit dialog, that list's error
 * card, the bookmark list's pairing alert and menu, and the app-rating prompt. The @Before
 * switches Config to the parent, marks the app as not newly installed and waits for sign-in. It
 * then empties the database so the repositories reload from the parent's root. Tests seed data
 * under root() and open activities with Robolectric. They read started activities back with
 * startedBy. The rating tests set ConfigAppRater fields directly, placing the success count and
 * first launch where each case needs them.
 */
package org.calbenex.nowhere.browserforchildren

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.textfield.TextInputEditText
import com.google.firebase.database.FirebaseDatabase
import org.calbenex.nowhere.browserforchildren.activity.AlertCardLayout
import org.calbenex.nowhere.browserforchildren.activity.AppRaterFragment
import org.calbenex.nowhere.browserforchildren.activity.BookmarkListActivity
import org.calbenex.nowhere.browserforchildren.activity.InstructionsActivity
import org.calbenex.nowhere.browserforchildren.activity.PairDeviceActivity
import org.calbenex.nowhere.browserforchildren.activity.UserEditFragment
import org.calbenex.nowhere.browserforchildren.activity.UserListActivity
import org.calbenex.nowhere.browserforchildren.activity.UserListAdapter
import org.calbenex.nowhere.browserforchildren.entity.BookmarkEntity
import org.calbenex.nowhere.browserforchildren.entity.UserEntity
import org.calbenex.nowhere.browserforchildren.firebaselib.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ParentsTest {
    /**
     * One day in milliseconds: 24 × 3600 × 1000 = 86,400,000. The L keeps the product a Long, so 8
     * * day does not overflow Int.
     */
    private val day = 24 * 3600 * 1000L

    @Before
    fun parentsVersion() {
        Config.changeToParent()
        Config.justInstalled = false
        waitUntil("sign-in") { FirebaseAuth.authenticated }
        // Sign-in comes first, so the repositories reload from the root Config gives for the
        // signed-in parent.
        freshDatabase()
    }

    /**
     * The current Config root, so seeded data lands where the app's repositories read.
     */
    private fun root() = FirebaseDatabase.getInstance().getReference(Config.getFirebaseDatabaseRoot())

    /**
     * Adds an allowed device with a null first field and the given name. The rename check later
     * reads such a record back with type Child.
     */
    private fun addUser(id: String, name: String) = root().child("allowedUsers/$id").setValue(UserEntity(null, name))

    private fun bookmarkList() = Robolectric.buildActivity(BookmarkListActivity::class.java).setup().get()

    /**
     * Takes the next started activity off the shadow's queue and returns its class name. Each call
     * consumes one entry, and the !! fails the test if nothing was started.
     */
    private fun startedBy(activity: android.app.Activity) = shadowOf(activity).nextStartedActivity.component!!.className

    @Test
    fun devicesAreListedRenamedAndRemoved() {
        addUser("u1", "Tablet")
        val list = bookmarkList()
        // The devices menu item starts UserListActivity. Its intent is passed to buildActivity so
        // the screen gets the same extras.
        list.findViewById<MaterialToolbar>(R.id.my_toolbar).menu.performIdentifierAction(R.id.menu_devices, 0)
        val devices = shadowOf(list).nextStartedActivity
        assertEquals(UserListActivity::class.java.name, devices.component!!.className)
        val activity = Robolectric.buildActivity(UserListActivity::class.java, devices).setup().get()
        val recycler = activity.findViewById<RecyclerView>(R.id.recyclerView)
        // Reads the first row's holder. It is called again after each wait because rows may be
        // rebuilt when the data changes.
        fun row() = recycler.getChildViewHolder(recycler.getChildAt(0)) as UserListAdapter.ViewHolder
        // The list fills from the database asynchronously, so the row count has to be awaited.
        waitUntil("device") { recycler.childCount == 1 }
        assertEquals("Tablet", row().textUser.text)

        row().buttonEdit.performClick()
        waitUntil("edit dialog") { activity.supportFragmentManager.fragments.any { it is UserEditFragment } }
        // A var because the dialog opens twice. single() fails if more than one edit dialog is
        // showing.
        var dialog = activity.supportFragmentManager.fragments.filterIsInstance<UserEditFragment>().single().requireView()
        assertEquals("Tablet", dialog.findViewById<TextInputEditText>(R.id.textName).text.toString())
        dialog.findViewById<TextInputEditText>(R.id.textName).setText("Big tablet")
        dialog.findViewById<Button>(R.id.buttonUpdate).performClick()
        waitUntil("renamed") { recycler.childCount == 1 && row().textUser.text == "Big tablet" }
        // The rename is written through to the database and keeps type Child.
        assertEquals(mapOf("name" to "Big tablet", "type" to "Child"), readDatabase(Config.getFirebaseDatabaseRoot() + "/allowedUsers/u1"))

        // The first dialog must close before edit is pressed again, or single() below would see
        // two dialogs.
        waitUntil("dialog closed") { activity.supportFragmentManager.fragments.none { it is UserEditFragment } }
        row().buttonEdit.performClick()
        waitUntil("edit dialog") { activity.supportFragmentManager.fragments.any { it is UserEditFragment } }
        dialog = activity.supportFragmentManager.fragments.filterIsInstance<UserEditFragment>().single().requireView()
        dialog.findViewById<Button>(R.id.buttonRemove).performClick()
        // Removing the only device leaves allowedUsers empty, which reads back as null.
        waitUntil("removed") { readDatabase(Config.getFirebaseDatabaseRoot() + "/allowedUsers") == null }

        // The add button leads to pairing a new device.
        activity.findViewById<ImageButton>(R.id.buttonAdd).performClick()
        assertEquals(PairDeviceActivity::class.java.name, startedBy(activity))
    }

    @Test
    fun aDeviceListErrorShowsTheCardWhoseReloadRebuildsTheScreen() {
        // Denying the device-list path makes its read fail, and the screen must show that as the
        // access error on the card.
        FirebaseDatabase.deniedPaths.add(Config.getFirebaseDatabaseRoot() + "/allowedUsers")
        val activity = Robolectric.buildActivity(UserListActivity::class.java).setup().get()
        val card = activity.findViewById<AlertCardLayout>(R.id.alertTopPair)
        waitUntil("error card") { card.visibility == View.VISIBLE }
        assertEquals(activity.getString(R.string.error_flow_operation_access), card.alertText.text)
        // The card's reload button finishes this activity and starts a new UserListActivity in its
        // place.
        card.alertButton.performClick()
        assertTrue(activity.isFinishing)
        assertEquals(UserListActivity::class.java.name, startedBy(activity))
    }

    @Test
    fun thePairingAlertShowsUntilADeviceIsPairedAndTheMenuOpensInstructions() {
        val list = bookmarkList()
        val alert = list.findViewById<AlertCardLayout>(R.id.alertTopPair)
        // With no device the pairing alert shows and its button opens PairDeviceActivity. Adding
        // u2 must hide the alert while the screen stays open.
        waitUntil("pairing alert") { alert.visibility == View.VISIBLE }
        alert.alertButton.performClick()
        assertEquals(PairDeviceActivity::class.java.name, startedBy(list))
        addUser("u2", "Phone")
        waitUntil("alert hidden") { alert.visibility == View.GONE }
        list.findViewById<MaterialToolbar>(R.id.my_toolbar).menu.performIdentifierAction(R.id.menu_instructions, 0)
        assertEquals(InstructionsActivity::class.java.name, startedBy(list))
        // No Play Store answers the update check here: nothing was suggested, and the list works on.
        assertEquals(0L, Config.dontBotherUpdateMillis)
    }

    @Test
    fun theRatingPromptComesFromTheSeventhSuccessAfterAWeekAndNotWhileSnoozed() {
        ConfigAppRater.dontBotherUntil = 0
        ConfigAppRater.successCount = 0
        ConfigAppRater.firstLaunchMillis = System.currentTimeMillis()
        repeat(10) { assertFalse(AppRaterFragment.appSucceededShouldRate()) }
        ConfigAppRater.successCount = 0
        ConfigAppRater.firstLaunchMillis = System.currentTimeMillis() - 8 * day
        repeat(6) { assertFalse(AppRaterFragment.appSucceededShouldRate()) }
        assertTrue(AppRaterFragment.appSucceededShouldRate())
        ConfigAppRater.dontBotherUntil = System.currentTimeMillis() + day
        assertFalse(AppRaterFragment.appSucceededShouldRate())
        assertEquals(8L, ConfigAppRater.successCount)
    }

    @Test
    fun theListShowsTheRatingPromptOnceItHasBookmarksAndADeviceAndEachButtonClosesIt() {
        ConfigAppRater.dontBotherUntil = 0
        // Count 6 with first launch eight days back makes the next success the seventh, so the
        // prompt should appear once the list has bookmarks and a device.
        ConfigAppRater.successCount = 6
        ConfigAppRater.firstLaunchMillis = System.currentTimeMillis() - 8 * day
        addUser("u3", "Phone")
        // Two bookmarks whose URLs point at port 1 on the loopback address.
        for (id in listOf("b1", "b2")) root().child("bookmarks/$id").setValue(BookmarkEntity(null, id, "http://127.0.0.1:1/$id", "", 1))
        val list = bookmarkList()
        fun prompt() = list.supportFragmentManager.fragments.filterIsInstance<AppRaterFragment>().singleOrNull()
        // The prompt is awaited until its view exists, because its buttons are looked up inside
        // that view.
        waitUntil("rating prompt") { prompt()?.view != null }
        prompt()!!.requireView().findViewById<Button>(R.id.but_remind_me_later).performClick()
        waitUntil("closed") { prompt() == null }
        // Remind-me-later snoozes for one day. dontBotherUntil must lie within the minute before
        // now plus a day, which allows for the time the test took.
        assertTrue(ConfigAppRater.dontBotherUntil in System.currentTimeMillis() + day - 60_000..System.currentTimeMillis() + day)

        // Rate and don't-care each set dontBotherUntil to Long.MAX_VALUE. newInstance shows the
        // prompt again directly on the list's fragment manager.
        for (button in listOf(R.id.but_rate_app, R.id.but_i_dont_care)) {
            ConfigAppRater.dontBotherUntil = 0
            AppRaterFragment.newInstance(list.supportFragmentManager)
            waitUntil("prompt") { prompt()?.view != null }
            prompt()!!.requireView().findViewById<Button>(button).performClick()
            waitUntil("closed") { prompt() == null }
            assertEquals(Long.MAX_VALUE, ConfigAppRater.dontBotherUntil)
        }
        val store = shadowOf(list).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("market://details?id=" + list.getString(R.string.package_id_parents), store.dataString)
        assertNull(shadowOf(list).nextStartedActivity)
    }
}
