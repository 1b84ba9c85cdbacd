/*
 * Routes log text: remote and logEvent go to FirebaseLogger, with logEvent also sent remotely
 * under an "EVENT: " prefix, while local prints only in debug mode.
 */
package org.calbenex.nowhere.browserforchildren

import org.calbenex.nowhere.browserforchildren.firebaselib.FirebaseLogger

object Debug {
    private const val appName = "BrowserForChildren"
    /**
     * A fixed false, unlike Config.isDebugBuild, so local prints nothing.
     */
    const val isDebugBuild = false

    @JvmStatic
    fun remote(text: String) = FirebaseLogger.debugRemote(text)

    @JvmStatic
    fun logEvent(text: String) {
        FirebaseLogger.logEvent(text)
        remote("EVENT: $text")
    }

    @JvmStatic
    fun local(text: String) {
        if (isDebugBuild)
            println("$appName $text")
    }
}
