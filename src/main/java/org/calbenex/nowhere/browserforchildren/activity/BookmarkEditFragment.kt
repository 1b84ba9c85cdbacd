/*
 * A dialog that adds a new bookmark, or edits or removes an existing one, with the mode chosen by
 * its argument bundle. The companion builders store a mode flag, an optional prefilled URL or a
 * bookmark id in the arguments, then show the dialog. onViewCreated reads these back, attaches
 * validators and button listeners, and passes each save or remove call on the view model to
 * respondToButton. respondToButton collects the returned flow and drives progress, error text and
 * button state until the dialog dismisses on success. The icon editing widgets are always hidden,
 * and an edit keeps the bookmark's existing icon URL.
 */
package org.calbenex.nowhere.browserforchildren.activity

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider

import com.google.android.material.progressindicator.CircularProgressIndicator
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

import kotlinx.coroutines.flow.Flow

import org.calbenex.nowhere.browserforchildren.Debug
import org.calbenex.nowhere.browserforchildren.R
import org.calbenex.nowhere.browserforchildren.repository.DataFlowOperation
import org.calbenex.nowhere.browserforchildren.ui.ValidationTextViewWatcher
import org.calbenex.nowhere.browserforchildren.viewmodel.BookmarksViewModel

class BookmarkEditFragment : DialogFragment() {
    companion object {
        private const val KEY_ADD_BOOKMARK = "KEY_ADD_BOOKMARK"
        private const val KEY_ADD_URL = "KEY_ADD_URL"
        private const val KEY_BOOKMARK_ID = "KEY_BOOKMARK_ID"

        /**
         * Opens the dialog in edit mode. No add flag is stored, so getBoolean later falls back to
         * false, and the id selects which cached bookmark fills the form.
         */
        fun newInstanceEdit(bookmarkId: String, fragmentManager: FragmentManager) {
            val args = Bundle().apply {
                putString(KEY_BOOKMARK_ID, bookmarkId)
            }
            val editBookmarkFragment = BookmarkEditFragment().apply {
                arguments = args
            }
            editBookmarkFragment.show(fragmentManager, null)
        }

        /**
         * Opens the dialog in add mode. The URL key is stored only when a url is passed, so with
         * no url the URL field starts empty.
         */
        fun newInstanceAdd(fragmentManager: FragmentManager, url: String? = null) {
            val args = Bundle().apply {
                putBoolean(KEY_ADD_BOOKMARK, true)
                url?.let {
                    putString(KEY_ADD_URL, url)
                }
            }
            val addBookmarkFragment = BookmarkEditFragment().apply {
                arguments = args
            }
            addBookmarkFragment.show(fragmentManager, null)
        }
    }

    /**
     * Assigned in onViewCreated from the arguments, so reading it before then throws
     * UninitializedPropertyAccessException. In add mode it holds the placeholder
     * "invalid_bookmark_id", which none of the add-mode calls use.
     */
    lateinit var bookmarkId: String

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_edit_bookmark, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Debug.remote("Create ${this.javaClass.simpleName}")

        // Bundle.getBoolean returns false for a missing key, and null arguments also yield false,
        // so any dialog opened without the flag runs in edit mode.
        val addBookmark = arguments?.getBoolean(KEY_ADD_BOOKMARK) ?: false
        bookmarkId = arguments?.getString(KEY_BOOKMARK_ID) ?: "invalid_bookmark_id"
        // Edit mode needs a real id. The placeholder string is the sentinel here, so a stored id
        // equal to it would also be rejected.
        if (! addBookmark) {
            if (bookmarkId == "invalid_bookmark_id") {
                Debug.logEvent("ERROR_bookmark_edit_fragment_called_without_bookmark_id")
                dismiss()
            }
        }

        val title = view.findViewById<TextView>(R.id.title)
        val textName = view.findViewById<TextInputEditText>(R.id.textName)
        val textUrl = view.findViewById<TextInputEditText>(R.id.textUrl)
        val nameInputLayout = view.findViewById<TextInputLayout>(R.id.nameInputLayout)
        val urlInputLayout = view.findViewById<TextInputLayout>(R.id.urlInputLayout)
        val buttonDismiss = view.findViewById<Button>(R.id.buttonDismiss)
        val buttonUpdate = view.findViewById<Button>(R.id.buttonUpdate)
        val buttonRemove = view.findViewById<Button>(R.id.buttonRemove)
        val imageIcon = view.findViewById<ImageView>(R.id.image_icon)
        val butReloadIcon = view.findViewById<ImageButton>(R.id.but_reload_icon)
        val chkEditIconUrl = view.findViewById<CheckBox>(R.id.chk_edit_icon_url)
        val textUrlIcon = view.findViewById<TextInputEditText>(R.id.txt_url_icon)
        val iconUrlInputLayout = view.findViewById<TextInputLayout>(R.id.iconUrlInputLayout)


        // Icon editing controls are hidden
        imageIcon.visibility = View.GONE
        butReloadIcon.visibility = View.GONE
        chkEditIconUrl.visibility = View.GONE
        textUrlIcon.visibility = View.GONE
        iconUrlInputLayout.visibility = View.GONE

        // ViewModelProvider(this) scopes the view model to this dialog fragment rather than to its
        // activity.
        val bookmarksViewModel: BookmarksViewModel = ViewModelProvider(this)[BookmarksViewModel::class.java]

        // The validators run as text watchers, so feedback updates while the user types.
        // validate() is also called explicitly before saving, so a field the user never touched is
        // still checked.
        val nameValidator = ValidationTextViewWatcher(
            activity, ValidationTextViewWatcher.VALIDATOR_NOT_EMPTY, nameInputLayout, textName
        )
        val urlValidator = ValidationTextViewWatcher(
            activity, ValidationTextViewWatcher.VALIDATOR_IS_URL, urlInputLayout, textUrl
        )

        textName.addTextChangedListener(nameValidator)
        textUrl.addTextChangedListener(urlValidator)

        buttonDismiss.setOnClickListener {
            Debug.logEvent("USER_ACTION_Dismiss_Bookmark_Edit")
            dismiss()
        }

        // Installed in both modes, but add mode hides this button further down, so only edit mode
        // can trigger a removal.
        buttonRemove.setOnClickListener {
            Debug.logEvent("USER_ACTION_Remove_Bookmark")
            respondToButton(view) {
                bookmarksViewModel.removeBookmark(bookmarkId)
            }
        }

        if (addBookmark) {
            title.text = getString(R.string.add_bookmark)

            arguments?.getString(KEY_ADD_URL)?.let {
                textUrl.setText(it)
            }
            buttonRemove.visibility = View.GONE
            buttonUpdate.text = getText(R.string.add)

            buttonUpdate.setOnClickListener {
                Debug.logEvent("USER_ACTION_Bookmark_Add")

                // The && short-circuits. For example, with an empty name and a bad URL, only the
                // name validator runs on this click.
                if (nameValidator.validate() && urlValidator.validate()) {
                    respondToButton(view) {
                        bookmarksViewModel.addBookmark(
                            name = textName.text.toString(),
                            url = textUrl.text.toString(),
                            iconUrl = null
                        )
                    }

                }
            }
        } else {
            // The form is filled from the view model's cache. If the id is not found, bookmark is
            // null, the fields get null text and the update button does nothing.
            val bookmark = bookmarksViewModel.getCachedBookmark(bookmarkId)
            Debug.local("  loading bookmark=$bookmarkId name=${bookmark?.name}")

            textName.setText(bookmark?.name)
            textUrl.setText(bookmark?.url)
            // The icon URL field is filled even though it is hidden. The value saved on update
            // comes from the cached bookmark, not from this field.
            textUrlIcon.setText(bookmark?.iconUrl)

            buttonUpdate.setOnClickListener {
                Debug.logEvent("USER_ACTION_Bookmark_Edit")

                // Passes it.iconUrl back unchanged, so editing a bookmark never changes its icon.
                bookmark?.let {
                    if (nameValidator.validate() && urlValidator.validate()) {
                        respondToButton(view) {
                            bookmarksViewModel.editBookmark(
                                id = bookmarkId,
                                name = textName.text.toString(),
                                url = textUrl.text.toString(),
                                iconUrl = it.iconUrl
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Only delegates to the superclass.
     */
    override fun onStart() {
        super.onStart()
    }


    /**
     * Runs a view-model operation that returns a flow of DataFlowOperation states. It finds the
     * status views by id from the given root view, which must be this dialog's inflated layout. It
     * then updates those views for each state emitted.
     */
    private fun respondToButton(
        view: View,
        action: () -> Flow<DataFlowOperation<Boolean>>
    ) {
        val progress = view.findViewById<CircularProgressIndicator>(R.id.progressIndicator)
        val errorText = view.findViewById<TextView>(R.id.errorText)
        val buttonDismiss = view.findViewById<Button>(R.id.buttonDismiss)
        val buttonUpdate = view.findViewById<Button>(R.id.buttonUpdate)
        val buttonRemove = view.findViewById<Button>(R.id.buttonRemove)

        // action is invoked immediately to get the flow. Collection is handed to CollectFlow with
        // this fragment as the lifecycle owner.
        CollectFlow.withinLifecycle(
            lifecycleOwner = this,
            flow = action.invoke()
        ) {
            Debug.local("DataFlowOperation in ${this.javaClass.simpleName} received: ${it.javaClass.simpleName}")

            // On success the buttons are not re-enabled, because the dialog is dismissed.
            if (it is DataFlowOperation.Success) {
                Debug.logEvent("SUCCESS_edit_bookmark")
                progress.visibility = View.INVISIBLE
                errorText.visibility = View.INVISIBLE
                dismiss()

            } else if (it is DataFlowOperation.Init) {
                // Init disables all three buttons, which blocks duplicate submissions and
                // dismissal until a result arrives.
                progress.visibility = View.VISIBLE
                errorText.visibility = View.INVISIBLE
                buttonDismiss.isEnabled = false
                buttonUpdate.isEnabled = false
                buttonRemove.isEnabled = false

            } else if (it is DataFlowOperation.Error) {
                Debug.logEvent("ERROR_edit_bookmark")
                progress.visibility = View.INVISIBLE
                errorText.visibility = View.VISIBLE
                // As a when expression with no else branch, this must cover every ErrorType value.
                // Adding a new value to ErrorType therefore fails compilation here until a message
                // is mapped for it.
                errorText.text = when (it.error) {
                    DataFlowOperation.ErrorType.UNKNOWN ->
                        getString(R.string.error_flow_operation_unknown)
                    DataFlowOperation.ErrorType.ACCESS ->
                        getString(R.string.error_flow_operation_access)
                    DataFlowOperation.ErrorType.BAD_DATA ->
                        getString(R.string.error_flow_operation_bad_data)
                    DataFlowOperation.ErrorType.TIMEOUT ->
                        getString(R.string.error_flow_operation_timeout)
                }
                // Re-enabling the buttons after an error lets the user correct the input and
                // retry, or close the dialog.
                buttonDismiss.isEnabled = true
                buttonUpdate.isEnabled = true
                buttonRemove.isEnabled = true
            }
        }
    }
}
