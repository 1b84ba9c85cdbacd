/*
 * Checks that remote debug lines are held back when the remote config does not switch remote
 * debugging on. The lines must survive a sign-out and the new sign-in that follows. Once
 * FirebaseLogger enables remote debugging for a while, they must reach the debug node. lines()
 * flattens the nested map read from the database into its leaf values.
 */
package org.calbenex.nowhere.browserforchildren

import org.calbenex.nowhere.browserforchildren.firebaselib.FirebaseAuth
import org.calbenex.nowhere.browserforchildren.firebaselib.FirebaseConfig
import org.calbenex.nowhere.browserforchildren.firebaselib.FirebaseLogger
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** No rule of the remote config turns remote debugging on here, as for most users. */
@RunWith(RobolectricTestRunner::class)
class RemoteDebugOffTest {
    private fun lines(node: Any?): List<Any?> = if (node is Map<*, *>) node.values.flatMap { lines(it) } else listOf(node)

    @Test
    fun linesWaitForTheTemporaryEnableAndASignOutIsFollowedByANewSignIn() {
        Debug.remote("kept back")
        waitUntil("sign-in and config") { FirebaseAuth.authenticated && FirebaseConfig.configReceived }
        // Even after sign-in and config have arrived, the queued line is not yet written.
        assertNull(readDatabase("debug"))

        FirebaseAuth.logoff()
        Debug.remote("signed out")
        waitUntil("new sign-in") { FirebaseAuth.authenticated }

        FirebaseLogger.enableRemoteDebugTemporarily()
        waitUntil("log") { lines(readDatabase("debug")).containsAll(listOf("kept back", "signed out")) }
    }
}
