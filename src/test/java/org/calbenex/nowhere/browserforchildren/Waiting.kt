package org.calbenex.nowhere.browserforchildren

import android.os.Looper
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Runs the main looper, moving its clock on, until [condition] holds: callbacks of the database
 * and sign-in stand-ins, coroutine delays and background threads all get their turn.
 */
fun waitUntil(what: String = "condition", seconds: Int = 20, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        if (condition()) return
        Thread.sleep(10)
    }
    fail("timed out waiting for $what")
}
