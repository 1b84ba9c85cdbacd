/*
 * Checks that a parents' device and a child's device pair through PairDeviceActivity, with both
 * screens running in one process against one shared database. The @Before makes each test start as
 * an unpaired children's version. The main test switches Config to the parent and signs in. It
 * reads the six-digit code shown, then logs off and signs in again as the child. The child tries a
 * wrong code and then the right one, and both activities must finish. Other tests cover a code
 * nobody issued and the twelve-character demo code.
 */
package org.calbenex.nowhere.browserforchildren

import android.widget.Button
import android.widget.TextView
import com.google.android.material.textfield.TextInputEditText
import org.calbenex.nowhere.browserforchildren.activity.BookmarkListActivity
import org.calbenex.nowhere.browserforchildren.activity.PairDeviceActivity
import org.calbenex.nowhere.browserforchildren.firebaselib.FirebaseAuth
import org.calbenex.nowhere.browserforchildren.repository.UsersRepository
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class PairingTest {
    /**
     * Runs before each test, so whatever an earlier test left in Config, each test starts as the
     * children's version with no paired parent.
     */
    @Before
    fun childrensVersionNotPaired() {
        Config.changeToChildren()
        Config.pairedParent = null
    }

    /**
     * Drives the looper until sign-in completes, then returns the user id; the !! relies on
     * getUserId being non-null once authenticated is true.
     */
    private fun signIn(): String {
        waitUntil("sign-in") { FirebaseAuth.authenticated }
        return FirebaseAuth.getUserId()!!
    }


    /**
     * Reads the current text of any TextView on the pairing screen, used both for the shown code
     * and the status line.
     */
    private fun PairDeviceActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Does what a user does: types the code and presses pair. Calling it twice on one activity
     * presses the same button twice.
     */
    private fun PairDeviceActivity.pairWith(code: String) {
        findViewById<TextInputEditText>(R.id.txt_code).setText(code)
        findViewById<Button>(R.id.button_pair).performClick()
    }

    @Test
    fun parentAndChildPairThroughTheSharedDatabase() {
        // The parents' device: signs in and shows a code.
        Config.changeToParent()
        val parentId = signIn()
        UsersRepository.getCachedUsers() // the parents' device has its repositories loaded
        val parent = Robolectric.buildActivity(PairDeviceActivity::class.java).setup().get()
        val code = parent.text(R.id.txt_code_view)
        // The parent's screen must show exactly six digits.
        assertTrue(code.matches(Regex("[0-9]{6}")))
        // The invitation path is today's date as yyyyMMdd plus the code, e.g. code 482913 gives
        // invitations/<yyyyMMdd>/482913.
        val invitation = "invitations/" + SimpleDateFormat("yyyyMMdd", Locale.ENGLISH).format(Date()) + "/" + code
        // The waiting-for-child status shows once the invitation is in place; its sendingUser must
        // then be the parent's id.
        waitUntil("invitation") { parent.text(R.id.txt_status) == parent.getString(R.string.pair_waiting_child) }
        assertEquals(parentId, (readDatabase(invitation) as Map<*, *>)["sendingUser"])

        // The child's device: another user of the same database.
        FirebaseAuth.logoff()
        Config.changeToChildren()
        // The child signs in afresh after logoff, in the same process and database as the parent.
        val childId = signInAgain()
        val child = Robolectric.buildActivity(PairDeviceActivity::class.java).setup().get()
        // Five digits match no issued code. The access error must show before the real code is
        // tried on the same activity.
        child.pairWith("12345")
        waitUntil("error") { child.text(R.id.txt_status) == child.getString(R.string.error_flow_operation_access) }
        child.pairWith(code)

        // Both activities finish only once pairing completes on each side. After that the
        // statuses, Config.pairedParent and the database records are checked.
        waitUntil("pairing") { child.isFinishing && parent.isFinishing }
        assertEquals(child.getString(R.string.pair_successful), child.text(R.id.txt_status))
        assertEquals(parent.getString(R.string.pair_successful), parent.text(R.id.txt_status))
        assertEquals(parentId, Config.pairedParent)
        // The parent's record is stored under its first character, its second character and then
        // its full id, e.g. id "abc" gives users/a/b/abc. The child is kept there as a Child named
        // Device_ plus the code.
        val user = readDatabase("users/${parentId[0]}/${parentId[1]}/$parentId/allowedUsers/$childId") as Map<*, *>
        assertEquals("Device_$code", user["name"])
        assertEquals("Child", user["type"])
        // The invitation is deleted once it has been used.
        assertNull(readDatabase(invitation))
        // nextStartedActivity takes entries off the shadow's queue one by one, so the assertNull
        // below proves the child started just one activity.
        assertEquals(BookmarkListActivity::class.java.name, shadowOf(child).nextStartedActivity.component!!.className)
        assertEquals(BookmarkListActivity::class.java.name, shadowOf(parent).nextStartedActivity.component!!.className)
        // The second press did not add a second listener to the pairing steps.
        assertNull(shadowOf(child).nextStartedActivity)
    }

    @OptIn(DelicateCoroutinesApi::class)
    private fun signInAgain(): String {
        // authenticate is launched without waiting for it; signIn then drives the looper until
        // authenticated turns true.
        GlobalScope.launch { FirebaseAuth.authenticate() }
        return signIn()
    }

    @Test
    fun aCodeNobodyIssuedShowsTheErrorAndPairsNothing() {
        signIn()
        val child = Robolectric.buildActivity(PairDeviceActivity::class.java).setup().get()
        // A well-formed six-digit code that was never issued shows the access error and leaves
        // pairedParent null.
        child.pairWith("999999")
        waitUntil("error") { child.text(R.id.txt_status) == child.getString(R.string.error_flow_operation_access) }
        assertNull(Config.pairedParent)
    }

    @Test
    fun aTwelveCharacterCodeMakesADemoAccount() {
        signIn()
        val child = Robolectric.buildActivity(PairDeviceActivity::class.java).setup().get()
        // A twelve-character code needs no invitation, so success shows at once, with no wait. The
        // parent becomes "demouser" plus the code. Its root takes the id's first two characters, d
        // and e, giving demousers/d/e/demouserabcdef123456.
        child.pairWith("abcdef123456")
        assertEquals(child.getString(R.string.pair_successful), child.text(R.id.txt_status))
        assertEquals("demouserabcdef123456", Config.pairedParent)
        assertEquals("demousers/d/e/demouserabcdef123456", Config.getFirebaseDatabaseRoot())
        // The activity still finishes on its own afterwards.
        waitUntil("bookmark list") { child.isFinishing }
    }
}
