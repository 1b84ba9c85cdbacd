/*
 * Signs the app in to Firebase anonymously and reports whether a user is currently signed in.
 * Loading the object launches a background sign-in when no user exists. authenticate suspends
 * until the sign-in task completes and tags Crashlytics with the new user id on success. A caller
 * that arrives while that sign-in is pending polls the signed-in state instead of starting a
 * second one. The authenticating flag is the state shared between these paths.
 */
package org.calbenex.nowhere.browserforchildren.firebaselib

import com.google.firebase.auth.ktx.auth
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.ktx.Firebase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.calbenex.nowhere.browserforchildren.Debug
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

object FirebaseAuth {
  /**
   * True while a signInAnonymously task started by authenticate is pending; it is reset on
   * success, on failure and on a thrown exception.
   */
  var authenticating: Boolean

  init {
    Debug.local("FirebaseAuth constructor")
    authenticating = false
    if (!authenticated)
      GlobalScope.launch(Dispatchers.IO) { authenticate() }
  }


  fun getUserId(): String? = Firebase.auth.currentUser?.uid

  val authenticated
    get() = getUserId() != null

  suspend fun authenticate(): Boolean {
    Debug.local("FirebaseAuth signing in anonymously...")
    if (authenticated) return true
    // Only the caller that finds the flag false starts a sign-in; later callers take the polling
    // branch below.
    if (!authenticating) {
      authenticating = true
      return suspendCancellableCoroutine { continuation ->
        try {
          Firebase.auth
            .signInAnonymously()
            .addOnCompleteListener { task ->
              Debug.local("FirebaseAuth signInAnonymously:onComplete:" + task.isSuccessful)
              if (task.isSuccessful) {
                authenticating = false
                val crashlytics = FirebaseCrashlytics.getInstance()
                crashlytics.setUserId(getUserId()!!)
                continuation.resume(true)
              } else {
                authenticating = false
                Debug.local("FirebaseAuth signInAnonymously error:" + task.exception)
                continuation.resume(false)
              }
            }
        }
        catch (e: Exception) {
          authenticating = false
          Debug.remote("FirebaseAuth exception authenticating: " + e)
          Debug.logEvent("ERROR_Exception_Euthenticate")
          // An exception from starting the task is rethrown to the caller rather than reported as
          // false.
          continuation.resumeWithException(e)
        }
      }
    }
    else {
      // Another sign-in is in progress: poll for up to 50 * 200 ms
      for (i in 1..50) {
        if (authenticated)
          return true
        delay(200)
      }
      // Gives up after about 10 seconds even if the other sign-in is still pending.
      return false
    }
  }

  fun logoff() {
    Debug.remote("Signing Out from Firebase...")
    Firebase.auth.signOut()
  }
}
