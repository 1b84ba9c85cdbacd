/*
 * Sets remote-config server values, then checks Debug.remote and the config getters. Lines queue
 * until sign-in and config both arrive, and the queue keeps 200 of them. They are then written
 * under debug/ after header lines, keyed by version, a six-digit part, the user id's first two
 * characters, the id and a timestamp. An analytics event also gets a log line. Getters take the
 * server value before a default, and a default before the getter's own fallback.
 */
package org.calbenex.nowhere.browserforchildren

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import org.calbenex.nowhere.browserforchildren.firebaselib.FirebaseAuth
import org.calbenex.nowhere.browserforchildren.firebaselib.FirebaseConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RemoteLogTest {
    /**
     * The init block runs when the test instance is constructed, so the server values are set
     * before any config fetch in the test.
     */
    init {
        // What the remote config server holds: remote debugging on for every user id.
        FirebaseRemoteConfig.serverValues["debug_force_ids_regex"] = ".*"
        FirebaseRemoteConfig.serverValues["force_minimum_version_code"] = "12"
    }

    @Test
    fun remoteLinesWaitForSignInAndConfigThenGoToTheDatabaseBehindTheirHeaders() {
        repeat(205) { Debug.remote("line $it") }
        waitUntil("sign-in and config") { FirebaseAuth.authenticated && FirebaseConfig.configReceived }
        val uid = FirebaseAuth.getUserId()!!
        // Flattens the debug tree into (path, value) pairs, e.g. {a:{b:"x"}} under "debug" gives
        // ("debug/a/b", "x"). A leaf that is not a String fails the cast.
        fun leaves(node: Any?, path: String): List<Pair<String, String>> =
            if (node is Map<*, *>) node.flatMap { (key, child) -> leaves(child, "$path/$key") } else listOf(path to node as String)
        fun log() = leaves(readDatabase("debug"), "debug").sortedBy { it.first }
        // 207 is 200 kept lines plus 7 header lines.
        waitUntil("log") { readDatabase("debug") != null && log().size == 207 }
        // Each path holds the version 1_1_4, six digits, the uid's first and second characters,
        // the uid, the date and hour, then minutes, seconds and nanoseconds. Sorting by path
        // therefore puts the lines in time order.
        val place = Regex("debug/1_1_4/[0-9]{6}/${uid[0]}/${uid[1]}/$uid/[0-9]{8} [0-9]{2}h/[0-9]{2}m[0-9]{2}s[0-9]{9}ns")
        assertTrue(log().all { place.matches(it.first) })
        val lines = log().map { it.second }
        assertEquals(listOf("###  LOGGING STARTS  ###", "  FB Msg Token: FIXME", "  FB User ID: $uid",
            "  App ID: org.calbenex.nowhere.browserforchildren", "  Android version: 35", "  App version: 1.1.4",
            "  Device: ${Config.deviceName}"), lines.filterNot { it.startsWith("line") })
        // The oldest five of 205 queued lines were dropped: the queue keeps 200.
        assertEquals((5 until 205).map { "line $it" }.toSet(), lines.filter { it.startsWith("line") }.toSet())

        // The analytics event name keeps only letters, so "12_User-Action!" becomes "UserAction".
        // The remote log gets the raw text as an EVENT line.
        Debug.logEvent("12_User-Action!")
        assertEquals("UserAction", FirebaseAnalytics.getInstance().events.last().first)
        waitUntil("event line") { log().any { it.second == "EVENT: 12_User-Action!" } }
    }

    @Test
    fun configGettersGiveRemoteValuesOverDefaults() {
        FirebaseConfig.addDefaultConfig("force_minimum_version_code", 0L)
        FirebaseConfig.addDefaultConfig("show_tips", true)
        FirebaseConfig.addDefaultConfig("greeting", "hello")
        waitUntil("config") { FirebaseConfig.configReceived }
        assertEquals(12L, FirebaseConfig.getRemoteConfigLong("force_minimum_version_code", 0L))
        assertTrue(FirebaseConfig.getRemoteConfigBoolean("show_tips", false))
        assertEquals("hello", FirebaseConfig.getRemoteConfigString("greeting", "other"))
        assertEquals(3L, FirebaseConfig.getRemoteConfigLong("missing", 3L))
        assertFalse(FirebaseConfig.getRemoteConfigBoolean("missing", false))
    }
}
