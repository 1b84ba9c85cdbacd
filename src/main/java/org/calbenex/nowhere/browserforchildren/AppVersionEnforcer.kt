package org.calbenex.nowhere.browserforchildren

import android.app.Activity

import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.InstallState
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability

import org.calbenex.nowhere.browserforchildren.firebaselib.FirebaseConfig

/**
 * Play in-app update checks: a forced immediate update driven by a remote minimum version code,
 * and an optional flexible update held back for a remote number of days.
 */
object AppVersionEnforcer {
    /**
     * Forces the update only if Play reports one, the installed version is below the remote
     * minimum, Play's available build reaches that minimum, and an immediate update is allowed.
     */
    fun enforceMinimumVersionInstalled(activity: Activity) {
        // Compared with the remote "force_minimum_version_code". With the 0L default, 8 < 0 is
        // false, so no update is forced.
        val apkVersion = BuildConfig.VERSION_CODE.toLong()

        val appUpdateManager = AppUpdateManagerFactory.create(activity)
        val appUpdateInfoTask = appUpdateManager.appUpdateInfo

        appUpdateInfoTask.addOnSuccessListener { appUpdateInfo ->
            val remoteConfigLong = FirebaseConfig.getRemoteConfigLong("force_minimum_version_code", 0L)
            // The availableVersionCode check stops the user being forced into an update that would
            // still be below the minimum.
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                && apkVersion < remoteConfigLong
                && appUpdateInfo.availableVersionCode() >= remoteConfigLong
                && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {

                // Request the update.
                try {
                    Debug.remote("App is outdated, asking user for a mandatory update")
                    // Request code 5 keeps this result apart from the optional flow, which uses 6.
                    appUpdateManager.startUpdateFlowForResult(
                        appUpdateInfo,
                        AppUpdateType.IMMEDIATE,
                        activity,
                        5) // The REQUEST_CODE_MANDATORY_UPDATE is only used if it's Play that handles the Activity result
                } catch (e: Exception) {
                    // If the flow cannot start, the app keeps running on the installed version.
                    e.printStackTrace()
                    // Continue without update then
                }
            }
            else {
                Debug.local("App is up to date, no mandatory updates needed")
            }
        }
    }

    /**
     * This is more like a request
     */
    fun suggestNewAvailableVersion(activity: Activity) {
        val appUpdateManager = AppUpdateManagerFactory.create(activity)
        val appUpdateInfoTask = appUpdateManager.appUpdateInfo

        // Nothing happens if the Play update info task fails, because only success is handled.
        appUpdateInfoTask.addOnSuccessListener { appUpdateInfo ->
            val daysToBug = FirebaseConfig.getRemoteConfigLong("days_after_bother_update", 5L)
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                && (System.currentTimeMillis() - (daysToBug * 86_400_000)) > Config.dontBotherUpdateMillis
                && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {

                // Request the update from the Play Store
                try {
                    Debug.remote("App is outdated, asking user for a optional update")
                    // The "don't bother" time below is saved only if this call does not throw.
                    appUpdateManager.startUpdateFlowForResult(
                        appUpdateInfo,
                        AppUpdateType.FLEXIBLE,
                        activity,
                        6) // The REQUEST_CODE_ARBITRARY_UPDATE is only used if it's Play that handles the Activity result

                    // If the user doesn't do the update then this will prevent asking again
                    // until the configured number of days has passed
                    Config.dontBotherUpdateMillis = System.currentTimeMillis()

                    // Let me know when the update is downloaded and I can ask to restart the app.
                    appUpdateManager.registerListener(object : InstallStateUpdatedListener {
                        override fun onStateUpdate(installState: InstallState) {
                            // The listener goes when the download ends, so later offers don't
                            // pile listeners up.
                            if (installState.installStatus() in listOf(InstallStatus.DOWNLOADED, InstallStatus.FAILED, InstallStatus.CANCELED)) {
                                appUpdateManager.unregisterListener(this)
                            }
                            if (installState.installStatus() == InstallStatus.DOWNLOADED) {
                                // After the update is downloaded, trigger a complete update.
                                appUpdateManager.completeUpdate()
                            }
                        }
                    })
                } catch (e: Exception) {
                    e.printStackTrace()
                    // Continue without update then
                }
            }
            else {
                Debug.local("App is up to date, no optional updates needed")
            }
        }
    }
}
