/*
 * Holds app-wide settings: build constants, device details, and values kept in the default
 * SharedPreferences, where each getter reads straight from prefs and each setter writes through
 * editPref. isParentsVersion starts from the build flavor but can be switched at runtime by
 * changeToChildren and changeToParent. getFirebaseDatabaseRoot combines that flag with the paired
 * parent id or the signed-in user id to build a sharded database path.
 */
package org.calbenex.nowhere.browserforchildren

import android.content.SharedPreferences
import android.os.Build

import androidx.preference.PreferenceManager

import java.io.File

import org.calbenex.nowhere.browserforchildren.firebaselib.FirebaseAuth

object Config {
    const val isDebugBuild = BuildConfig.DEBUG
    const val appVersion = BuildConfig.VERSION_NAME
    const val applicationId = BuildConfig.APPLICATION_ID

    private val appContext = App.getAppContext()
    /**
     * Uses appContext from the line above, so that field has to stay declared first, because
     * object properties initialize in declaration order.
     */
    private val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(Config.appContext)
    /**
     * Not persisted, so a runtime switch lasts only until the process restarts and the flavor
     * value comes back.
     */
    var isParentsVersion = BuildConfig.FLAVOR == "parents"
    val deviceName = Build.MANUFACTURER + " " + Build.MODEL
    val androidVersion = Build.VERSION.SDK_INT

    val cacheDir: File = appContext.cacheDir

    /** Handy wrapper to write to Prefs without repeating yourself */
    private fun editPref(function : SharedPreferences.Editor.() -> Unit) {
        with(Config.sharedPreferences.edit()) {
            function()
            // apply updates the in-memory prefs at once and writes to disk in the background, so a
            // getter called right after sees the new value.
            apply()
        }
    }

    @JvmStatic
    fun changeToChildren() {
        isParentsVersion = false
    }

    @JvmStatic
    fun changeToParent() {
        isParentsVersion = true
    }

    var pairedParent : String?
        get () = sharedPreferences.getString("paired_parent_user_id", null)
        set(value) = editPref { putString("paired_parent_user_id", value) }

    /**
     * Whether the app has just been installed; true until set otherwise.
     */
    var justInstalled : Boolean
        get () = sharedPreferences.getBoolean("just_installed", true)
        set(value) = editPref { putBoolean("just_installed", value) }

    @JvmStatic
    fun getFirebaseDatabaseRoot(): String {
        var firstNode = "users"

        // Demo users are stored under their own first node
        if (!isParentsVersion && pairedParent != null && pairedParent!!.startsWith("demouser")) {
            firstNode = "demousers"
        }

        // Load users "id" directly based on the auth id
        if (isParentsVersion) {
            // With no signed-in user the path falls back to "/null" instead of throwing.
            val userId = FirebaseAuth.getUserId() ?: return "/null"
            // The first two characters become shard folders, so id "ab12" gives "users/a/b/ab12";
            // ids need at least two characters.
            return "$firstNode/" + userId.substring(0, 1) + "/" + userId.substring(1, 2) + "/" + userId
        } else {
            val parent = pairedParent ?: return "/null"
            return "$firstNode/" + parent.substring(0, 1) + "/" + parent.substring(1, 2) + "/" + parent
        }
    }

    /**
     * Time of the last optional update prompt; the default 0 lets the first prompt through.
     */
    var dontBotherUpdateMillis : Long
        get () = sharedPreferences.getLong("dont_bother_update_millis", 0L)
        set(value) = editPref { putLong("dont_bother_update_millis", value) }
}
