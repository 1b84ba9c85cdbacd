// Stand-in for Firebase Remote Config (com.google.firebase:firebase-config, not served here).
// Defaults come from setDefaultsAsync; fetch() brings the values that the stand-in's server side
// holds (serverValues, empty unless set) and activate() makes them the active ones. Tasks are real.
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.concurrent.ConcurrentHashMap

class FirebaseRemoteConfigSettings(val minimumFetchIntervalInSeconds: Long) {
    class Builder {
        var minimumFetchIntervalInSeconds: Long = 43200L

        fun build() = FirebaseRemoteConfigSettings(minimumFetchIntervalInSeconds)
    }
}

class FirebaseRemoteConfigValue(private val value: String) {
    fun asString() = value

    fun asLong() = value.toLong()

    fun asBoolean() = when (value.lowercase()) {
        "1", "true", "t", "yes", "y", "on" -> true
        "0", "false", "f", "no", "n", "off", "" -> false
        else -> throw IllegalArgumentException("[Value: $value] cannot be converted to a boolean.")
    }
}

class FirebaseRemoteConfig private constructor() {
    private val defaults = ConcurrentHashMap<String, String>()
    private var fetched: Map<String, String> = emptyMap()
    private var active: Map<String, String> = emptyMap()
    var settings = FirebaseRemoteConfigSettings.Builder().build()
        private set

    fun setDefaultsAsync(defaults: Map<String, Any>): Task<Void?> {
        this.defaults.clear()
        defaults.forEach { (key, value) -> this.defaults[key] = value.toString() }
        return Tasks.forResult(null)
    }

    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void?> {
        this.settings = settings
        return Tasks.forResult(null)
    }

    /**
     * The interval and settings are ignored, so every call copies serverValues, while the real
     * fetch is throttled by them.
     */
    fun fetch(minimumFetchIntervalInSeconds: Long): Task<Void?> {
        fetched = HashMap(serverValues)
        return Tasks.forResult(null)
    }

    fun activate(): Task<Boolean> {
        // True only when the values differ; the real activate reports whether a newer fetch was
        // activated, even with equal values.
        val changed = active != fetched
        active = fetched
        return Tasks.forResult(changed)
    }

    val all: Map<String, FirebaseRemoteConfigValue>
        get() = (defaults + active).mapValues { FirebaseRemoteConfigValue(it.value) }

    companion object {
        private val instance = FirebaseRemoteConfig()

        /** The server side: the values a fetch brings. */
        @JvmField
        val serverValues = ConcurrentHashMap<String, String>()

        @JvmStatic
        fun getInstance(): FirebaseRemoteConfig = instance
    }
}
