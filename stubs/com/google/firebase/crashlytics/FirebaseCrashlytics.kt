// Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics, not served here):
// keeps the user id it is given.
package com.google.firebase.crashlytics

class FirebaseCrashlytics private constructor() {
    private var id: String? = null

    fun getUserId() = id

    fun setUserId(id: String) {
        this.id = id
    }

    companion object {
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance(): FirebaseCrashlytics = instance
    }
}
