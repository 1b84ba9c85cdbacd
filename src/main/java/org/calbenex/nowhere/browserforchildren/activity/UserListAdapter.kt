package org.calbenex.nowhere.browserforchildren.activity

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView

import org.calbenex.nowhere.browserforchildren.R
import org.calbenex.nowhere.browserforchildren.entity.UserEntity

class UserListAdapter(
    private val activity: AppCompatActivity,
    private val mList: List<UserEntity>
) : RecyclerView.Adapter<UserListAdapter.ViewHolder>() {

    // create new views

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // inflates the item_user view
        // that is used to hold list item
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.item_user, parent, false)
        return ViewHolder(view)
    }

    // binds the list items to a view

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // position must be a valid index into mList; getItemCount keeps the two in step.
        val user = mList[position]

        holder.textUser.text = user.name
        // The editor is opened by id, so the edit click is only wired for users that have one.
        if (user.id != null) {
            holder.buttonEdit.setOnClickListener { _ ->
                // open the editor for this user
                UserEditFragment.newInstance(user.id!!, activity.supportFragmentManager)
            }
        } else {
            // A reused holder must not keep the listener of the user that it showed before.
            holder.buttonEdit.setOnClickListener(null)
        }

    }

    // return the number of the items in the list
    override fun getItemCount(): Int {
        // A change to mList only shows up after the adapter is notified.
        return mList.size
    }

    // Holds the views for adding it to image and text
    class ViewHolder(ItemView: View) : RecyclerView.ViewHolder(ItemView) {
        /**
         * The domainName view in item_user is used to show the user name.
         */
        val textUser: TextView = itemView.findViewById(R.id.domainName)
        val buttonEdit: ImageView = itemView.findViewById(R.id.buttonEdit)

    }
}
