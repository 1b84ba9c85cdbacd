/*
 * Shows a splash screen while authentication runs, then opens the bookmark list. It starts the
 * login through SplashViewModel and collects its authState flow through
 * CollectFlow.withinLifecycle, switching the progress bar and error views for each SplashStatus.
 * On LoggedIn it starts BookmarkListActivity and finishes itself. On LoginFailed a reload button
 * lets the user call startAuthentication again. The minimum-version check runs after
 * authentication has been started.
 */
package org.calbenex.nowhere.browserforchildren.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import org.calbenex.nowhere.browserforchildren.AppVersionEnforcer
import org.calbenex.nowhere.browserforchildren.Debug
import org.calbenex.nowhere.browserforchildren.R
import org.calbenex.nowhere.browserforchildren.viewmodel.SplashViewModel

class SplashActivity : AppCompatActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    Debug.remote("Create ${this::class.java.simpleName}")

    setContentView(R.layout.activity_splash)

    val indicator = findViewById<ProgressBar>(R.id.progressBar)
    val errorButton = findViewById<Button>(R.id.reloadButton)
    val errorText = findViewById<TextView>(R.id.errorMessage)

    val viewModel = ViewModelProvider(this)[SplashViewModel::class.java]

    // Error views start hidden, so nothing shows a failure before the first status arrives.
    errorButton.visibility = View.GONE
    errorText.visibility = View.GONE
    errorButton.setOnClickListener {
      Debug.logEvent("USER_ACTION_Restart_Authentication")
      viewModel.startAuthentication()
    }

    // Every SplashStatus branch sets the same views again, so any state can follow any other, such
    // as LoginFailed followed by LoggingIn after a reload.
    CollectFlow.withinLifecycle(this, viewModel.authState) { status ->
      Debug.local("${this::class.java.simpleName} received: ${status::class.java.simpleName}")

      when (status) {
        is SplashViewModel.SplashStatus.Init -> {
          errorButton.visibility = View.GONE
          errorText.visibility = View.GONE
          indicator.isIndeterminate = true
        }

        is SplashViewModel.SplashStatus.LoggingIn -> {
          errorButton.visibility = View.GONE
          errorText.visibility = View.GONE
          indicator.isIndeterminate = true
        }

        is SplashViewModel.SplashStatus.LoggedIn -> {
          Debug.remote("Closing SplashActivity after authenticating")
          val intent = Intent(this@SplashActivity, BookmarkListActivity::class.java)
          // Forward the extras this activity was launched with
          this@SplashActivity.intent.extras?.let {
            intent.putExtras(it)
          }
          startActivity(intent)
          // finish() takes the splash off the back stack, so pressing back in the bookmark list
          // does not return to it.
          finish()
        }

        is SplashViewModel.SplashStatus.LoginFailed -> {
          Debug.logEvent("ERROR_Login_Failed")
          // Turning off indeterminate mode stops the spinning animation while the error is shown.
          indicator.isIndeterminate = false
          errorButton.visibility = View.VISIBLE
          errorText.visibility = View.VISIBLE
        }
      }
    }

    // This is the first login attempt; the reload button repeats the same call after a
    // LoginFailed.
    viewModel.startAuthentication()
    // This call comes after authentication has been started and does not wait for its result.
    AppVersionEnforcer.enforceMinimumVersionInstalled(this)
  }
}
