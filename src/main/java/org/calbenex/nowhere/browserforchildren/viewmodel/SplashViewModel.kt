/*
 * Runs a one-time sign-in on the view model's coroutine scope and publishes its progress as a
 * StateFlow of SplashStatus, which starts at Init. startAuthentication sets the state to
 * LoggingIn, then to LoggedIn or LoginFailed depending on what FirebaseAuth.authenticate returns.
 * If the call throws, the exception is reported remotely and the state also ends in LoginFailed.
 */
package org.calbenex.nowhere.browserforchildren.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.calbenex.nowhere.browserforchildren.Debug
import org.calbenex.nowhere.browserforchildren.firebaselib.FirebaseAuth

class SplashViewModel: ViewModel() {
    private val _authState = MutableStateFlow<SplashStatus>(SplashStatus.Init())
    val authState: StateFlow<SplashStatus> = _authState

    sealed class SplashStatus {
        /**
         * Each emit creates a new instance, and these classes don't override equals, so no two
         * compare equal and StateFlow still delivers a repeated status, such as a second
         * LoginFailed.
         */
        class Init: SplashStatus()
        class LoggingIn: SplashStatus()
        class LoggedIn: SplashStatus()
        class LoginFailed: SplashStatus()
    }

    fun startAuthentication() {
        viewModelScope.launch {
            Debug.local("Authenticating...")

            try {
                _authState.emit(SplashStatus.LoggingIn())

                val authSuccess = FirebaseAuth.authenticate()
                if (!authSuccess) {
                    _authState.emit(SplashStatus.LoginFailed())
                } else {
                    _authState.emit(SplashStatus.LoggedIn())
                    Debug.local("  authenticated as: ${FirebaseAuth.getUserId()}")
                }
            } catch (ex: Exception) {
                Debug.remote("Exception: " + (ex.localizedMessage ?: "no message"))
                _authState.emit(SplashStatus.LoginFailed())
            }
        }
    }
}
