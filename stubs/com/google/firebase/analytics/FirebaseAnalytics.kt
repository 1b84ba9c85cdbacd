// Stand-in for Google Analytics for Firebase (com.google.firebase:firebase-analytics, not served
// here): keeps the events it is given, in order.
package com.google.firebase.analytics

import android.os.Bundle
import java.util.Collections

class FirebaseAnalytics private constructor() {
    val events: MutableList<Pair<String, Bundle?>> = Collections.synchronizedList(ArrayList())

    fun logEvent(name: String, params: Bundle?) {
        events.add(name to params)
    }

    companion object {
        private val instance = FirebaseAnalytics()

        @JvmStatic
        fun getInstance(): FirebaseAnalytics = instance
    }
}
