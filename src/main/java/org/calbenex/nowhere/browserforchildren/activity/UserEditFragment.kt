/*
 * Shows a dialog for renaming or removing one user, identified by an id passed in the fragment
 * arguments. The current name comes from UsersViewModel's cache. Both the rename and the remove
 * button hand a flow-returning call to respondToButton. respondToButton collects the
 * DataFlowOperation states: it locks the buttons while the operation runs, closes the dialog on
 * success, and shows a localized error on failure. newInstance is the entry point that packs the
 * id into the arguments and shows the dialog.
 */
package org.calbenex.nowhere.browserforchildren.activity

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.google.android.material.textfield.TextInputEditText
import kotlinx.coroutines.flow.Flow
import org.calbenex.nowhere.browserforchildren.Debug
import org.calbenex.nowhere.browserforchildren.R
import org.calbenex.nowhere.browserforchildren.entity.UserEntity
import org.calbenex.nowhere.browserforchildren.repository.DataFlowOperation
import org.calbenex.nowhere.browserforchildren.viewmodel.UsersViewModel

class UserEditFragment : DialogFragment() {

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    return inflater.inflate(R.layout.fragment_edit_user, container, false)
  }

  /**
   * Set in onViewCreated from the arguments; the button click handlers read it later.
   */
  lateinit var userId: String

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    Debug.remote("Create ${this::class.java.simpleName}")

    // A missing argument becomes a placeholder id, which the next check detects.
    userId = arguments?.getString(KEY_USER_ID) ?: "invalid_user_id"
    if (userId == "invalid_user_id") {
      Debug.logEvent("ERROR_user_edit_fragment_called_without_user_id")
      dismiss()
    }

    val title = view.findViewById<TextView>(R.id.title)
    val nameText = view.findViewById<TextInputEditText>(R.id.textName)
    val dismissButton = view.findViewById<Button>(R.id.buttonDismiss)
    val updateButton = view.findViewById<Button>(R.id.buttonUpdate)
    val removeButton = view.findViewById<Button>(R.id.buttonRemove)

    // Using the fragment as the ViewModelStoreOwner gives this dialog its own UsersViewModel
    // instance, separate from the host activity's.
    val viewModel = ViewModelProvider(this)[UsersViewModel::class.java]
    // This can be null if the id is not in the cache; setText(null) then leaves the name field
    // empty.
    val user = viewModel.getCachedUser(userId)
    Debug.local("  loading allowedUser=$userId name=${user?.name}")

    nameText.setText(user?.name)

    dismissButton.setOnClickListener {
      dismiss()
    }

    removeButton.setOnClickListener {
      respondToButton(view) {
        viewModel.removeUser(userId)
      }
    }

    updateButton.setOnClickListener {
      respondToButton(view) {
        // Each update saves the typed name with the type fixed to Child, whatever the user's
        // earlier type was.
        viewModel.editUser(userId, nameText.text.toString(), UserEntity.UserType.Child)
      }
    }
  }

  /**
   * Takes the operation as a lambda, so remove and update share one state handler. action() is
   * invoked once per click, and each click starts a new collection.
   */
  private fun respondToButton(view: View, action: () -> Flow<DataFlowOperation<Boolean>>) {
    val indicator = view.findViewById<CircularProgressIndicator>(R.id.progressIndicator)
    val errorText = view.findViewById<TextView>(R.id.errorText)
    val buttonDismiss = view.findViewById<Button>(R.id.buttonDismiss)
    val buttonUpdate = view.findViewById<Button>(R.id.buttonUpdate)
    val buttonRemove = view.findViewById<Button>(R.id.buttonRemove)

    CollectFlow.withinLifecycle(this, action()) { status ->
      Debug.local("DataFlowOperation in ${this@UserEditFragment::class.java.simpleName} received: ${status::class.java.simpleName}")

      when (status) {
        is DataFlowOperation.Init -> {
          indicator.visibility = View.VISIBLE
          errorText.visibility = View.INVISIBLE
          // All three buttons are disabled while the operation is pending, so a second click
          // cannot start another operation alongside it.
          buttonDismiss.isEnabled = false
          buttonUpdate.isEnabled = false
          buttonRemove.isEnabled = false
        }

        is DataFlowOperation.Success -> {
          Debug.logEvent("SUCCESS_Edit_User")
          indicator.visibility = View.INVISIBLE
          errorText.visibility = View.INVISIBLE
          // The buttons are not re-enabled on success because the dialog is closed.
          dismiss()
        }

        is DataFlowOperation.Error -> {
          Debug.logEvent("ERROR_Edit_User")
          indicator.visibility = View.INVISIBLE
          errorText.visibility = View.VISIBLE
          // Used as an expression, this when must cover every ErrorType constant, so adding a
          // constant breaks compilation here until it is mapped to a message.
          errorText.text = when (status.error) {
            DataFlowOperation.ErrorType.UNKNOWN -> getString(R.string.error_flow_operation_unknown)
            DataFlowOperation.ErrorType.ACCESS -> getString(R.string.error_flow_operation_access)
            DataFlowOperation.ErrorType.BAD_DATA -> getString(R.string.error_flow_operation_bad_data)
            DataFlowOperation.ErrorType.TIMEOUT -> getString(R.string.error_flow_operation_timeout)
          }
          // Re-enabling the buttons after an error lets the user retry or close the dialog.
          buttonDismiss.isEnabled = true
          buttonUpdate.isEnabled = true
          buttonRemove.isEnabled = true
        }
      }
    }
  }

  override fun onStart() {
    super.onStart()
  }

  companion object {

    private const val KEY_USER_ID = "KEY_USER_ID"

    /**
     * Shows the dialog itself rather than returning it. Storing the id in the arguments lets it be
     * restored when the fragment is recreated.
     */
    fun newInstance(userId: String, fragmentManager: FragmentManager) {
      val bundle = Bundle()
      bundle.putString(KEY_USER_ID, userId)
      val dialog = UserEditFragment()
      dialog.arguments = bundle
      dialog.show(fragmentManager, null)
    }
  }
}
