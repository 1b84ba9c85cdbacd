/*
 * Binds each string of a fixed list to the text view of one item_hit row. The list is never
 * changed after construction, so the adapter never calls any notify method.
 */
package org.calbenex.nowhere.browserforchildren.activity

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.calbenex.nowhere.browserforchildren.R

class ListHitsAdapter(private val mList: List<String>) : RecyclerView.Adapter<ListHitsAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_hit, parent, false)

        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = mList[position]

        holder.textView.text = item
    }

    override fun getItemCount(): Int {
        return mList.size
    }

    class ViewHolder(ItemView: View) : RecyclerView.ViewHolder(ItemView) {
        /**
         * Looked up once per holder, so recycled rows only need their text set in
         * onBindViewHolder.
         */
        val textView: TextView = itemView.findViewById(R.id.textView)
    }
}
