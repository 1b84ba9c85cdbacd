/*
 * Runs the app's first screens under Robolectric and checks where each one sends the user next.
 * The splash test launches SplashActivity with an FCM_title extra and waits for sign-in to finish
 * it. It then expects a BookmarkListActivity intent that carries the same extra. The second test
 * opens the bookmark list twice on a children's device. The first open starts pairing and
 * instructions and leaves Config.justInstalled false, so the second open starts only pairing.
 */
package org.calbenex.nowhere.browserforchildren

import android.content.Intent
import android.view.View
import android.widget.Button
import org.robolectric.RuntimeEnvironment
import org.calbenex.nowhere.browserforchildren.activity.BookmarkListActivity
import org.calbenex.nowhere.browserforchildren.activity.InstructionsActivity
import org.calbenex.nowhere.browserforchildren.activity.PairDeviceActivity
import org.calbenex.nowhere.browserforchildren.activity.SplashActivity
import org.calbenex.nowhere.browserforchildren.firebaselib.FirebaseAuth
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
class AppStartTest {
    @Test
    fun splashSignsInThenOpensTheBookmarkListWithItsExtras() {
        val app = RuntimeEnvironment.getApplication() as App
        val launch = Intent(app, SplashActivity::class.java).putExtra("FCM_title", "Hello")
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launch).setup().get()

        // Right after setup, the reload button is expected to be hidden.
        assertEquals(View.GONE, splash.findViewById<Button>(R.id.reloadButton).visibility)
        // The splash finishes only once sign-in completes, so reading the started intent any
        // earlier would find nothing.
        waitUntil("sign-in") { splash.isFinishing }
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(BookmarkListActivity::class.java.name, next.component!!.className)
        assertEquals("Hello", next.getStringExtra("FCM_title"))
        assertTrue(FirebaseAuth.authenticated)
    }

    @Test
    fun childrensFirstOpenAsksForPairingAndShowsTheInstructionsOnce() {
        val first = Robolectric.buildActivity(BookmarkListActivity::class.java).setup().get()
        assertTrue(first.isFinishing)
        // nextStartedActivity removes one intent per call and returns null when none are left, so
        // this sequence drains every started intent; comparing them as sets ignores their order.
        val started = generateSequence { shadowOf(first).nextStartedActivity }.map { it.component!!.className }.toList()
        assertEquals(setOf(PairDeviceActivity::class.java.name, InstructionsActivity::class.java.name), started.toSet())
        assertFalse(Config.justInstalled)

        val second = Robolectric.buildActivity(BookmarkListActivity::class.java).setup().get()
        assertEquals(PairDeviceActivity::class.java.name, shadowOf(second).nextStartedActivity.component!!.className)
        // A second null proves that the instructions screen is not shown on the second open.
        assertNull(shadowOf(second).nextStartedActivity)
    }
}
