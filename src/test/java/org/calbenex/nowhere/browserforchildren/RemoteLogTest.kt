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
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class RemoteLogTest {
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
        fun date(pattern: String) = SimpleDateFormat(pattern, Locale.ENGLISH).format(Date())
        val node = "debug/1_1_4/${date("yyyyMM")}/${uid[0]}/${uid[1]}/$uid/${date("yyyyMMdd HH")}h"
        waitUntil("log") { (readDatabase(node) as? Map<*, *>)?.size == 207 }
        val lines = (readDatabase(node) as Map<*, *>).toSortedMap(compareBy { it as String }).values.map { it as String }
        assertEquals(listOf("###  LOGGING STARTS  ###", "  FB Msg Token: FIXME", "  FB User ID: $uid",
            "  App ID: org.calbenex.nowhere.browserforchildren", "  Android version: 35", "  App version: 1.1.4",
            "  Device: ${Config.deviceName}"), lines.filterNot { it.startsWith("line") })
        // The oldest five of 205 queued lines were dropped: the queue keeps 200.
        assertEquals((5 until 205).map { "line $it" }.toSet(), lines.filter { it.startsWith("line") }.toSet())

        Debug.logEvent("12_User-Action!")
        assertEquals("UserAction", FirebaseAnalytics.getInstance().events.last().first)
        waitUntil("event line") { (readDatabase(node) as Map<*, *>).values.contains("EVENT: 12_User-Action!") }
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
