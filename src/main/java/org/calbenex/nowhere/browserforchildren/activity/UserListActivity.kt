/*
 * Lists users in a RecyclerView from UsersViewModel's usersFlow, collected through
 * CollectFlow.withinLifecycle. An Init status shows a spinner. Success hides the spinner and
 * builds a new UserListAdapter from the values. Error shows an alert card with a localized message
 * and a reload button. The add button opens PairDeviceActivity, and the toolbar's back icon closes
 * the screen.
 */
package org.calbenex.nowhere.browserforchildren.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.progressindicator.CircularProgressIndicator
import org.calbenex.nowhere.browserforchildren.Debug
import org.calbenex.nowhere.browserforchildren.R
import org.calbenex.nowhere.browserforchildren.repository.DataFlowOperation
import org.calbenex.nowhere.browserforchildren.viewmodel.UsersViewModel

class UserListActivity : AppCompatActivity() {

  /**
   * A field rather than a local, so the reload click handler can reach the view model.
   */
  private lateinit var viewModel: UsersViewModel

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    Debug.remote("Create ${this::class.java.simpleName}")

    setContentView(R.layout.activity_list_users)

    viewModel = ViewModelProvider(this)[UsersViewModel::class.java]

    val toolbar = findViewById<MaterialToolbar>(R.id.my_toolbar)
    val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
    val indicator = findViewById<CircularProgressIndicator>(R.id.progressIndicator)
    val addButton = findViewById<ImageButton>(R.id.buttonAdd)
    val alertCard = findViewById<View>(R.id.alertTopPair)
    val alertText = findViewById<TextView>(R.id.alertText)
    val alertButton = findViewById<Button>(R.id.alertButton)

    // The alert card stays hidden until an Error status arrives.
    alertCard.visibility = View.GONE
    alertButton.text = getString(R.string.reload)
    // Reload asks the view model to reload, then finishes this activity and relaunches it with the
    // same intent, so the screen is built again from onCreate.
    alertButton.setOnClickListener {
      Debug.logEvent("USER_ACTION_Reload_Error_User")
      viewModel.reload()
      finish()
      startActivity(intent)
    }

    // The adapter is set only once data arrives; the layout manager must be set before then.
    recyclerView.layoutManager = LinearLayoutManager(this)
    CollectFlow.withinLifecycle(this, viewModel.usersFlow) { status ->
      Debug.local("DataFlowOperation in ${this::class.java.simpleName} received: ${status::class.java.simpleName}")

      when (status) {
        is DataFlowOperation.Success -> {
          indicator.visibility = View.GONE
          alertCard.visibility = View.GONE

          Debug.local("  displying items: ${status.value.size}")
          // Each Success replaces the adapter with a new one built from a list copy of the values,
          // so the list is redrawn in full on every update.
          recyclerView.adapter = UserListAdapter(this, status.value.toList())
        }

        is DataFlowOperation.Init -> {
          // Init shows the spinner but keeps the current adapter, so a list that was already shown
          // stays visible while loading.
          indicator.visibility = View.VISIBLE
          alertCard.visibility = View.GONE
        }

        is DataFlowOperation.Error -> {
          Debug.logEvent("ERROR_List_User")
          indicator.visibility = View.GONE
          alertCard.visibility = View.VISIBLE
          // The same exhaustive ErrorType-to-string mapping is used in UserEditFragment; a new
          // error type must be added in both places.
          alertText.text = when (status.error) {
            DataFlowOperation.ErrorType.UNKNOWN -> getString(R.string.error_flow_operation_unknown)
            DataFlowOperation.ErrorType.ACCESS -> getString(R.string.error_flow_operation_access)
            DataFlowOperation.ErrorType.BAD_DATA -> getString(R.string.error_flow_operation_bad_data)
            DataFlowOperation.ErrorType.TIMEOUT -> getString(R.string.error_flow_operation_timeout)
          }
        }
      }
    }

    addButton.setOnClickListener {
      Debug.logEvent("USER_ACTION_Add_User")
      // Users are added through the pairing screen rather than a form here.
      startActivity(Intent(this, PairDeviceActivity::class.java))
    }

    toolbar.setNavigationIcon(R.drawable.ic_action_back)
    // The navigation icon only finishes this activity; it does not start any other screen.
    toolbar.setNavigationOnClickListener {
      finish()
    }
  }
}
