/*
 * Wraps Firebase Remote Config: it sets a 7200-second minimum fetch interval, keeps local
 * defaults, fetches and activates remote values, and reads typed values with caller-supplied
 * fallbacks. Loading the object applies the settings and launches a background fetch. After one
 * successful fetch, configReceived makes later fetchRemoteConfig calls return at once. The getters
 * read the merged map of active and default values, so a key is found only after activation or
 * after it has been registered as a default.
 */
package org.calbenex.nowhere.browserforchildren.firebaselib

import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfigSettings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.calbenex.nowhere.browserforchildren.Debug
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

object FirebaseConfig {
  /**
   * Accumulates every default passed to addDefaultConfig; the whole map is sent again on each
   * call, so earlier defaults stay registered.
   */
  private val defaultConfig: HashMap<String, Any>
  var configReceived: Boolean

  init {
    Debug.local("FirebaseConfig constructor")
    defaultConfig= HashMap()
    configReceived = false
    val configSettings = remoteConfigSettings {
      minimumFetchIntervalInSeconds=7200
    }
    Firebase.remoteConfig.setConfigSettingsAsync(configSettings)
    // configReceived was set false just above, so this fetch is always launched.
    if (!configReceived)
      GlobalScope.launch(Dispatchers.IO) { fetchRemoteConfig() }
  }

  fun addDefaultConfig(key: String, obj: Any) {
    defaultConfig[key] = obj
    Firebase.remoteConfig.setDefaultsAsync(defaultConfig)
  }

  suspend fun fetchRemoteConfig() {
    if (configReceived) return
    Debug.local("FirebaseConfig Fetch started")
    suspendCancellableCoroutine<Boolean> { continuation ->
      try {
        // Values fetched less than 7200 seconds ago are served from the cache without a network
        // request.
        Firebase.remoteConfig
          .fetch(7200)
          .addOnCompleteListener { task ->
            if (task.isSuccessful) {
              Debug.local("FirebaseConfig Fetch succeded")
              configReceived = true
              // The activation task is not awaited, so fetchRemoteConfig can return before the
              // fetched values become readable.
              Firebase.remoteConfig.activate()
              continuation.resume(true)
            }
            else {
              Debug.local("FirebaseConfig Fetch failed: " + task.exception)
              // configReceived stays false, so a later call fetches again.
              continuation.resume(false)
            }
          }
      }
      catch (e: Exception) {
        Debug.remote("FirebaseConfig exception fetch config: " + e)
        Debug.logEvent("ERROR_exception_fetch_config")
        continuation.resumeWithException(e)
      }
    }
  }

  fun getRemoteConfigString(key: String, defaultValue: String): String {
    val currentConfig = Firebase.remoteConfig.all
    if (currentConfig.containsKey(key)) {
      return try {
        // Any exception during conversion falls back to defaultValue.
        currentConfig[key]!!.asString()
      }
      catch (e: Exception) {
        defaultValue
      }
    }
    return defaultValue
  }

  fun getRemoteConfigBoolean(key: String, defaultValue: Boolean): Boolean {
    val currentConfig = Firebase.remoteConfig.all
    if (currentConfig.containsKey(key)) {
      return try {
        currentConfig[key]!!.asBoolean()
      }
      catch (e: NullPointerException) {
        defaultValue
      }
    }
    return defaultValue
  }

  fun getRemoteConfigLong(key: String, defaultValue: Long): Long {
    val currentConfig = Firebase.remoteConfig.all
    if (currentConfig.containsKey(key)) {
      return try {
        currentConfig[key]!!.asLong()
      }
      catch (e: NullPointerException) {
        defaultValue
      }
    }
    return defaultValue
  }
}
