package org.calbenex.nowhere.browserforchildren.activity

import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import org.calbenex.nowhere.browserforchildren.Debug
import org.calbenex.nowhere.browserforchildren.R

class InstructionsActivity : AppCompatActivity() {
    private lateinit var viewPager : ViewPager2

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.AppThemeMaterial)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_instructions)
        Debug.remote("Create " + javaClass.simpleName)

        val buttonPrev = findViewById<Button>(R.id.buttonPrevious)
        val buttonNext = findViewById<Button>(R.id.buttonNext)
        // Both listeners read viewPager, which is assigned further down. That works because clicks
        // can only arrive after onCreate returns.
        buttonPrev.setOnClickListener {
            // Prev is hidden on page 0, and an invisible view takes no taps, so this never goes
            // below 0.
            viewPager.currentItem = viewPager.currentItem - 1
        }
        buttonNext.setOnClickListener {
            viewPager.currentItem = viewPager.currentItem + 1
        }
        // The pager opens on page 0, where there is no previous step.
        buttonPrev.visibility = View.INVISIBLE

        viewPager = findViewById(R.id.pager)
        // The pager adapter, which provides the pages to the view pager widget.
        val pagerAdapter = ScreenSlidePagerAdapter(this)
        viewPager.adapter = pagerAdapter
        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                buttonPrev.visibility = if (position == 0) View.INVISIBLE else View.VISIBLE
                // Page 3 is the last of the 4 pages in ScreenSlidePagerAdapter, and both numbers
                // must change together. There Next becomes Dismiss and closes the activity.
                if (position == 3) {
                    buttonNext.text = getText(R.string.dismiss)
                    // The listener is replaced on every page change, so swiping back from the last
                    // page restores paging.
                    buttonNext.setOnClickListener {
                        finish()
                    }
                }else{
                    buttonNext.text = getText(R.string.next)
                    buttonNext.setOnClickListener {
                        viewPager.currentItem = viewPager.currentItem + 1
                    }
                }
                super.onPageSelected(position)
            }
        })
    }

    override fun onBackPressed() {
        if (viewPager.currentItem == 0) {
            // If the user is currently looking at the first step, allow the system to handle the
            // Back button. This calls finish() on this activity and pops the back stack.
            super.onBackPressed()
        } else {
            // Otherwise, select the previous step.
            viewPager.currentItem = viewPager.currentItem - 1
        }
    }

    /**
     * A simple pager adapter that represents 4 InstructionsFragment objects, in
     * sequence.
     */
    private class ScreenSlidePagerAdapter(fa: FragmentActivity) : FragmentStateAdapter(fa) {
        /**
         * The last position, 3, is the one onPageSelected treats as the final page.
         */
        override fun getItemCount(): Int = InstructionsFragment.numPages

        override fun createFragment(position: Int): Fragment {
            return InstructionsFragment(position)
        }
    }

}
