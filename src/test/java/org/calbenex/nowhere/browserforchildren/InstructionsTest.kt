/*
 * Walks InstructionsActivity's four-page ViewPager2: the next and previous buttons, the back
 * press, page two's role-specific text, and page four's QR image and pair button. It also checks
 * the final button, which closes the screen. Page views live in the pager's fragments, so they are
 * looked up through the window's decor view. Each read waits until the page is shown, because the
 * pager may not have created it yet.
 */
package org.calbenex.nowhere.browserforchildren

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import org.calbenex.nowhere.browserforchildren.activity.InstructionsActivity
import org.calbenex.nowhere.browserforchildren.activity.PairDeviceActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InstructionsTest {
    @Test
    fun fourPagesThenDismissAndThePairButtonOpensPairing() {
        // The from extra is expected to reach the pairing screen unchanged.
        val intent = Intent(RuntimeEnvironment.getApplication(), InstructionsActivity::class.java).putExtra("from", "menu")
        val activity = Robolectric.buildActivity(InstructionsActivity::class.java, intent).setup().get()
        val pager = activity.findViewById<ViewPager2>(R.id.pager)
        val next = activity.findViewById<Button>(R.id.buttonNext)
        // This may return null while a page does not exist yet, hence the null-safe checks in the
        // waits.
        fun page(id: Int) = activity.window.decorView.findViewById<TextView>(id)

        next.performClick()
        waitUntil("page 2") { page(R.id.textWhatYouAre)?.isShown == true }
        assertEquals(activity.getString(R.string.instruc_p2_you_are_children), page(R.id.textWhatYouAre).text)

        activity.findViewById<Button>(R.id.buttonPrevious).performClick()
        waitUntil("page 1") { pager.currentItem == 0 }
        repeat(3) { next.performClick() }
        waitUntil("page 4") { pager.currentItem == 3 && page(R.id.whatYouAre2)?.isShown == true }
        // On the last page the next button reads dismiss instead of next.
        assertEquals(activity.getString(R.string.dismiss), next.text)
        assertEquals(activity.getString(R.string.instruc_p4_this_is_children), page(R.id.whatYouAre2).text)
        assertNotNull((activity.window.decorView.findViewById<ImageView>(R.id.img_app_qr).drawable as BitmapDrawable).bitmap)

        // Back steps one page back instead of closing, and the button label returns to next.
        activity.onBackPressed()
        waitUntil("page 3") { pager.currentItem == 2 }
        assertEquals(activity.getString(R.string.next), next.text)
        next.performClick()
        waitUntil("page 4 again") { pager.currentItem == 3 && page(R.id.pairButton)?.isShown == true }
        // The pair button opens PairDeviceActivity and finishes the instructions.
        activity.window.decorView.findViewById<Button>(R.id.pairButton).performClick()
        val pairing = shadowOf(activity).nextStartedActivity
        assertEquals(PairDeviceActivity::class.java.name, pairing.component!!.className)
        assertEquals("menu", pairing.getStringExtra("from"))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun lastPageNextDismissesAndPageTwoNamesTheParentsVersion() {
        // In the parent role, page two shows the parent text instead of the children's text.
        Config.changeToParent()
        val controller = Robolectric.buildActivity(InstructionsActivity::class.java).setup()
        waitUntil("page 1") { controller.get().supportFragmentManager.fragments.isNotEmpty() }
        // As on rotation: the fragment manager makes the pages again.
        controller.recreate()
        val activity = controller.get()
        val pager = activity.findViewById<ViewPager2>(R.id.pager)
        // Setting currentItem directly skips the buttons; the wait makes sure the rebuilt page is
        // shown before its text is read.
        pager.currentItem = 1
        waitUntil("page 2") { activity.window.decorView.findViewById<TextView>(R.id.textWhatYouAre)?.isShown == true }
        assertEquals(activity.getString(R.string.instruc_p2_you_are_parent),
            activity.window.decorView.findViewById<TextView>(R.id.textWhatYouAre).text)
        pager.currentItem = 3
        waitUntil("page 4") { pager.currentItem == 3 }
        // Next on the last page finishes the activity.
        activity.findViewById<Button>(R.id.buttonNext).performClick()
        assertTrue(activity.isFinishing)
    }
}
