/*
 * Shows the bookmarks as the app's main screen and adjusts it to Config.isParentsVersion. onCreate
 * looks up the views, then collects viewModel.bookmarksFlow through CollectFlow.withinLifecycle,
 * and in the parents version viewModel.usersFlow too, mapping each DataFlowOperation state onto
 * the progress indicator, the error card or a rebuilt list adapter. The parents version also turns
 * text shared from other apps into a prefilled add dialog, sets up the toolbar menu, shows a
 * pairing alert when no devices exist and may offer a rating prompt. The other version hides the
 * add button and sends the user to pairing while no parent is paired.
 */
package org.calbenex.nowhere.browserforchildren.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.progressindicator.CircularProgressIndicator
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.calbenex.nowhere.browserforchildren.AppVersionEnforcer
import org.calbenex.nowhere.browserforchildren.Config
import org.calbenex.nowhere.browserforchildren.Debug
import org.calbenex.nowhere.browserforchildren.Filter
import org.calbenex.nowhere.browserforchildren.R
import org.calbenex.nowhere.browserforchildren.UrlTools
import org.calbenex.nowhere.browserforchildren.entity.BookmarkEntity
import org.calbenex.nowhere.browserforchildren.entity.UserEntity
import org.calbenex.nowhere.browserforchildren.firebaselib.FirebaseWrapper
import org.calbenex.nowhere.browserforchildren.repository.BookmarksRepository
import org.calbenex.nowhere.browserforchildren.repository.DataFlowOperation
import org.calbenex.nowhere.browserforchildren.repository.UsersRepository
import org.calbenex.nowhere.browserforchildren.viewmodel.BookmarksViewModel

class BookmarkListActivity : AppCompatActivity() {
    private lateinit var viewModel: BookmarksViewModel
    private lateinit var top_bar: MaterialToolbar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Debug.remote("Create " + this.javaClass.simpleName)

        setContentView(R.layout.activity_list_bookmarks)
        // Obtaining the view model through ViewModelProvider ties it to this activity, so it
        // outlives configuration changes such as rotation and its flows are not rebuilt each time.
        viewModel = ViewModelProvider(this)[BookmarksViewModel::class.java]

        top_bar = findViewById(R.id.my_toolbar)

        val buttonAdd = findViewById<ImageButton>(R.id.buttonAdd)
        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        val progressIndicator = findViewById<CircularProgressIndicator>(R.id.progressIndicator)
        val alertTopPair = findViewById<AlertCardLayout>(R.id.alertTopPair)
        val alertTopError = findViewById<AlertCardLayout>(R.id.alertTopError)

        // Both alert cards start hidden, and only the flow collectors below make them visible.
        alertTopError.visibility = View.GONE
        alertTopError.alertButton.text = getString(R.string.reload)
        alertTopError.alertButton.setOnClickListener {
            Debug.logEvent("USER_ACTION_Reload_Error_Bookmark")

            // Completely reload the activity
            viewModel.reload()
            finish()
            startActivity(intent)
        }

        alertTopPair.visibility = View.GONE
        alertTopPair.alertText.text = getString(R.string.pair_no_children_found)
        alertTopPair.alertButton.text = getString(R.string.pair)
        alertTopPair.alertButton.setOnClickListener {
            Debug.logEvent("USER_ACTION_Pair_Device")
            startActivity(Intent(this, PairDeviceActivity::class.java))
        }

        // A cloud message's extras, from its notification or forwarded by SplashActivity, are shown.
        if (savedInstanceState == null && intent.hasExtra("FCM_title"))
            // Checking savedInstanceState keeps a recreated activity, for example after rotation,
            // from opening the message screen a second time.
            startActivity(Intent(this, FirebaseWrapper.CloudMessageActivity::class.java).putExtras(intent))

        val externalUrl: String? = intent.getStringExtra(Intent.EXTRA_TEXT)
        // Null and empty text both skip the shared-link handling, and the non-parents version
        // ignores shared text entirely.
        if (externalUrl != null && externalUrl != "") {
            if (Config.isParentsVersion) {
                val urls = UrlTools.extractUrls(externalUrl)
                if (urls.size > 0) {
                    // Only the first URL the text yields prefills the add dialog, and any further
                    // URLs are dropped.
                    val newBookmarkUrl = urls[0]

                    BookmarkEditFragment.newInstanceAdd(supportFragmentManager, newBookmarkUrl)

                    Debug.logEvent("USER_ACTION_Share_with_external")
                    Debug.remote("Added url from external app: ${newBookmarkUrl}")
                }
            }
        }

        // column count depends on width of the screen
        val displayMetrics = resources.displayMetrics
        // Pixels divided by density gives the width in dp. For example, 1600 px at density 2.0 is
        // 800 dp and gets two grid columns, while 1080 px at density 2.75 is about 393 dp and gets
        // a single list.
        val dpWidth = displayMetrics.widthPixels / displayMetrics.density
        val dpHeight = displayMetrics.heightPixels / displayMetrics.density
        Debug.remote("Screen size height: ${dpHeight}dp, width: ${dpWidth}dp")

        val columnsTwoWdth = 800f;
        if (dpWidth >= columnsTwoWdth) {
            recyclerView.layoutManager = GridLayoutManager(this, 2)
        } else {
            recyclerView.layoutManager = LinearLayoutManager(this)
        }

        // The lambda runs for every emission. Init, Success and Error each set the visibility of
        // both the progress indicator and the error card, so no earlier state stays on screen.
        CollectFlow.withinLifecycle(this, viewModel.bookmarksFlow) { result: DataFlowOperation<Set<BookmarkEntity>> ->
            Debug.local("DataFlowOperation in ${this.javaClass.simpleName} received: ${result.javaClass.simpleName}")

            if (result is DataFlowOperation.Success) {
                progressIndicator.visibility = View.GONE
                alertTopError.visibility = View.GONE
                Debug.local("  displying items: ${result.value.size}")

                // Newest on top
                val sortedBookmarks = result.value.sortedByDescending { it.modified }

                // Each Success builds a new adapter over the full list rather than updating the
                // old one.
                val adapter = BookmarkListAdapter(this, sortedBookmarks)
                recyclerView.adapter = adapter

                // Make some filter fetching request so that the filters are ready immediately
                Filter.getInstance().isUrlAllowed("", "")
            } else if (result is DataFlowOperation.Init) {
                // Initialisation of the operation. Show progressIndicator
                progressIndicator.visibility = View.VISIBLE
                alertTopError.visibility = View.GONE
            } else if (result is DataFlowOperation.Error) {
                Debug.logEvent("ERROR_List_Bookmark")

                progressIndicator.visibility = View.GONE
                alertTopError.visibility = View.VISIBLE
                // The when is used as an expression over every ErrorType, so adding a constant to
                // that enum needs a branch here before this compiles.
                alertTopError.alertText.text = when (result.error) {
                    DataFlowOperation.ErrorType.UNKNOWN -> getString(R.string.error_flow_operation_unknown)
                    DataFlowOperation.ErrorType.ACCESS -> getString(R.string.error_flow_operation_access)
                    DataFlowOperation.ErrorType.TIMEOUT -> getString(R.string.error_flow_operation_timeout)
                    DataFlowOperation.ErrorType.BAD_DATA -> getString(R.string.error_flow_operation_bad_data)
                }
            }

        }

        buttonAdd.setOnClickListener {
            Debug.logEvent("USER_ACTION_Add_Bookmark")
            BookmarkEditFragment.newInstanceAdd(supportFragmentManager)
        }

        if (Config.isParentsVersion) {
            // Set up the app bar
            top_bar.inflateMenu(R.menu.top_app_bar_menu)
            // Returning true marks the click as handled, while unknown items return false.
            top_bar.setOnMenuItemClickListener { menuItem ->
                when (menuItem.itemId) {
                    R.id.menu_devices -> {
                        Debug.logEvent("USER_ACTION_Open_Devices")
                        startActivity(Intent(this, UserListActivity::class.java))
                        true
                    }
                    R.id.menu_instructions -> {
                        Debug.logEvent("USER_ACTION_Open_Instructions")
                        startActivity(Intent(this, InstructionsActivity::class.java))
                        true
                    }
                    else -> {
                        false
                    }
                }
            }

            // Show the pairing alert while no paired devices are found
            CollectFlow.withinLifecycle(this, viewModel.usersFlow) { result: DataFlowOperation<Set<UserEntity>> ->
                Debug.local("DataFlowOperation in ${this.javaClass.simpleName} received: ${result.javaClass.simpleName}")

                if (result is DataFlowOperation.Success) {
                    if (result.value.isEmpty()) {
                        alertTopPair.visibility = View.VISIBLE
                    } else {
                        alertTopPair.visibility = View.GONE
                    }
                } else {
                    // Init and Error both hide the alert, so it appears only when a successful
                    // load returns an empty set of users.
                    alertTopPair.visibility = View.GONE
                }
            }

            // check if we should ask user for app rating (use the first lifecycle event)
            lifecycleScope.launch {
                // repeatOnLifecycle runs this block each time the activity reaches STARTED and
                // cancels it on STOP, so polling stops in the background and starts again on
                // return. appSucceededShouldRate then decides whether to show the prompt.
                repeatOnLifecycle(Lifecycle.State.STARTED) {
                    // The cached data is polled once a second, and the prompt is considered only
                    // once at least two bookmarks and at least one user are cached.
                    while (BookmarksRepository.getCachedBookmarks().count() <= 1) {
                        // Wait until more than one bookmark is loaded
                        delay(1000)
                    }
                    while (UsersRepository.getCachedUsers().isEmpty()) {
                        // Wait until the user list is not empty
                        delay(1000)
                    }

                    if (AppRaterFragment.appSucceededShouldRate()) {
                        AppRaterFragment.newInstance(supportFragmentManager)
                    }
                }
            }
        } else {
            buttonAdd.visibility = View.GONE

            // With no paired parent, pairing opens and this activity finishes, so pressing back
            // from pairing does not return to the list.
            if (Config.pairedParent == null) {
                Debug.logEvent("USER_ACTION_First_Open_Need_Paired_Parent")
                startActivity(Intent(this, PairDeviceActivity::class.java))
                finish()
            }
        }

        if (Config.isParentsVersion) {
            AppVersionEnforcer.suggestNewAvailableVersion(this)
        }

        if (Config.justInstalled) {
            // The flag is cleared before the instructions open, so they appear automatically only
            // once for each time Config.justInstalled is set.
            Config.justInstalled = false
            startActivity(Intent(this, InstructionsActivity::class.java))
        }
    }
}
