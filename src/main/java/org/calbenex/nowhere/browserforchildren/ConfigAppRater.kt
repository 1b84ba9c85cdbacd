/*
 * Keeps app-rating state in a private preferences file named "appRater", apart from the default
 * preferences Config uses. Each property reads from that file on get and writes through editPref
 * on set.
 */
package org.calbenex.nowhere.browserforchildren

import android.content.Context
import android.content.SharedPreferences

object ConfigAppRater {
    private val appContext = App.getAppContext()
    private val sharedPreferences = appContext.getSharedPreferences("appRater", Context.MODE_PRIVATE)

    /** Handy wrapper to write to Prefs without repeating yourself */
    private fun editPref(function : SharedPreferences.Editor.() -> Unit) {
        with(ConfigAppRater.sharedPreferences.edit()) {
            function()
            apply()
        }
    }

    var dontBotherUntil : Long
        get () = sharedPreferences.getLong("dontBotherUntil", 0L)
        set(value) = editPref { putLong("dontBotherUntil", value) }

    // Stores the current time on first read if nothing was saved yet
    var firstLaunchMillis : Long
        /**
         * Zero means nothing is stored, so the first read saves the current time and later reads
         * return that same value; setting 0 makes the next read reset it to now.
         */
        get () {
            var return_value  = sharedPreferences.getLong("firstLaunchMillis", 0L)
            if (return_value == 0L) {
                return_value = System.currentTimeMillis()
                editPref { putLong("firstLaunchMillis", return_value) }
            }
            return return_value
        }
        set(value) = editPref { putLong("firstLaunchMillis", value) }

    var successCount : Long
        get () = sharedPreferences.getLong("successCount", 0L)
        set(value) = editPref { putLong("successCount", value) }
}
