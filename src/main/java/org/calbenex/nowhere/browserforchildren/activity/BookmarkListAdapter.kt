/*
 * Binds a list of bookmark entities to horizontal RecyclerView rows that show a name, an icon and,
 * in the parents' build, edit and filter buttons. onCreateViewHolder inflates a row, ViewHolder
 * keeps its four views, and onBindViewHolder fills them for one position. The icon comes from a
 * ThumbnailManager built from the bookmark's icon URL, or from its page URL when that is null or
 * empty. The icon is either read from cache or downloaded, and the download listener posts the
 * bitmap back on the UI thread. Clicks open BrowserActivity, the edit fragment or
 * RuleEditorBrowserActivity, and each is given the bookmark id.
 */
package org.calbenex.nowhere.browserforchildren.activity

import android.content.Intent
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import org.calbenex.nowhere.browserforchildren.Config
import org.calbenex.nowhere.browserforchildren.Debug
import org.calbenex.nowhere.browserforchildren.R
import org.calbenex.nowhere.browserforchildren.ThumbnailManager
import org.calbenex.nowhere.browserforchildren.entity.BookmarkEntity
import org.calbenex.nowhere.browserforchildren.ui.BrowserActivity
import org.calbenex.nowhere.browserforchildren.ui.RuleEditorBrowserActivity

/**
 * The activity is kept for three jobs: starting activities, reaching the UI thread from download
 * callbacks, and its support fragment manager for the edit dialog. mList is read by position on
 * every bind.
 */
class BookmarkListAdapter(private val activity: AppCompatActivity, private val mList: List<BookmarkEntity>) : RecyclerView.Adapter<BookmarkListAdapter.ViewHolder>() {


    // Create new views (invoked by the layout manager)
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) : ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_bookmark_horizontal, parent, false)
        return ViewHolder(view)
    }

    // Replace the contents of a view (invoked by the layout manager)
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // position stays in range because getItemCount reports mList.size.
        val bookmark = mList[position]
        val name = bookmark.name
        val id = bookmark.id

        holder.textName.text = name

        // The icon source is chosen here. A bookmark with iconUrl null or "" uses its page url,
        // and any other iconUrl is used as is.
        val iconManager = if (bookmark.iconUrl==null || bookmark.iconUrl.equals("")) {
            ThumbnailManager(bookmark.url)

        }else{
            ThumbnailManager(bookmark.iconUrl)
        }
        // The modified value is passed as text, so modified 42 gives "42". A changed modified
        // value therefore gives enableCache a different string.
        iconManager.enableCache(""+bookmark.modified)
        // The holder may have shown another bookmark: only this bookmark's download may set its
        // icon.
        holder.bookmarkIcon.tag = iconManager

        if (iconManager.isCached){
            Debug.local("Thumb from cache: $name")
            holder.bookmarkIcon.setImageBitmap(iconManager.bitmapFromCache)
        }else {
            // Called only when the icon is not cached. Until the download ends the row shows no
            // icon, not the one of the bookmark that the holder showed before.
            holder.bookmarkIcon.setImageDrawable(null)
            iconManager.setDownloadListener(object : ThumbnailManager.DownloadListener {
                override fun onDownloaded(bitmap: Bitmap) {
                    activity.runOnUiThread { // the download finishes off the UI thread; errors on the holder are ignored
                        Debug.local("Thumb downloaded: $name")
                        try {
                            // The === check compares the instance. A download that finishes after
                            // the holder was rebound belongs to a manager that is no longer the
                            // tag, so it leaves the icon alone.
                            if (holder.bookmarkIcon.tag === iconManager) holder.bookmarkIcon.setImageBitmap(bitmap)
                        } catch (e: Exception) {
                        }
                    }
                }
            })

            // This repeats the test from the manager's construction, so a manager built from
            // iconUrl fetches that image directly. A manager built from the page url looks for a
            // favicon on the page.
            if (bookmark.iconUrl != null && !bookmark.iconUrl.equals("")) {
                Debug.local("Thumb download start from iconUrl: ${bookmark.iconUrl}")
                iconManager.startDownloadImage()
            } else {
                Debug.local("Thumb download start from page: ${bookmark.url}")
                iconManager.startDownloadFaviconFromPage()
            }
        }

        holder.itemView.isClickable = true

        holder.itemView.setOnClickListener {
            Debug.logEvent("USER_ACTION_Open_Browser")
            Debug.remote("Clicked on bookmark: $name")
            val browserIntent = Intent(activity, BrowserActivity::class.java)
            browserIntent.putExtra("bookmarkId", id)
            activity.startActivity(browserIntent)
        }

        // Each branch sets both isEnabled and visibility explicitly. In the child build the
        // buttons become GONE, so they take no layout space.
        if (Config.isParentsVersion) {
            holder.buttonEdit.isEnabled = true
            holder.buttonEdit.visibility = View.VISIBLE
            holder.buttonEdit.setOnClickListener {
                Debug.logEvent("USER_ACTION_Open_Edit_Bookmark")
                Debug.remote("Clicked on edit bookmark: $name")
                // The edit fragment opens only for a non-null id. The browser intents put the id
                // in unchecked.
                if (id!=null) {
                    BookmarkEditFragment.newInstanceEdit(id, activity.supportFragmentManager)
                }
            }

            holder.buttonFilter.isEnabled = true
            holder.buttonFilter.visibility = View.VISIBLE
            holder.buttonFilter.setOnClickListener {
                Debug.logEvent("USER_ACTION_Open_Rule_Editor_Browser")
                Debug.remote("Clicked on rule editor for bookmark: $name")
                val browserIntent = Intent(activity, RuleEditorBrowserActivity::class.java)
                browserIntent.putExtra("bookmarkId", id)
                activity.startActivity(browserIntent)
            }
        } else {
            holder.buttonFilter.isEnabled = false
            holder.buttonFilter.visibility = View.GONE
            holder.buttonEdit.isEnabled = false
            holder.buttonEdit.visibility = View.GONE
        }
    }

    // return the number of the items in the list
    override fun getItemCount(): Int {
        return mList.size
    }

    // Give access to UI elements
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Each lookup runs once per inflated row. A view id missing from item_bookmark_horizontal
         * would fail here, because the properties are non-null types.
         */
        var bookmarkIcon: ImageView = itemView.findViewById(R.id.bookmarkIcon)
        var textName: TextView = itemView.findViewById(R.id.textName)
        var buttonEdit : ImageView = itemView.findViewById(R.id.buttonEdit)
        var buttonFilter : ImageView = itemView.findViewById(R.id.buttonFilter)
    }

}
