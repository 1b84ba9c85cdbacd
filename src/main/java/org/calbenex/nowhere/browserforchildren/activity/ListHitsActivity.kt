/*
 * Lists the strings passed in the "accessLog" string-array extra, one row per entry, through
 * ListHitsAdapter, with a button that closes the screen. Nothing is loaded or refreshed here; the
 * list is fixed at launch.
 */
package org.calbenex.nowhere.browserforchildren.activity

import android.os.Bundle
import android.view.Window
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.calbenex.nowhere.browserforchildren.Debug
import org.calbenex.nowhere.browserforchildren.R

class ListHitsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The window feature request has to come before setContentView, or the title bar is not
        // removed.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE)
        Debug.remote("Create ${this.javaClass.simpleName}")

        setContentView(R.layout.activity_list_hits)

        val recyclerView: RecyclerView = findViewById(R.id.recyclerView)
        val buttonDismiss: Button = findViewById(R.id.buttonDismiss)
        val extras = intent.extras
        // If the extras or the array are missing, the layout shows an empty list and the dismiss
        // button gets no listener.
        if (extras != null) {
            val history = extras.getStringArray("accessLog")
            if (history != null) {
                recyclerView.layoutManager = LinearLayoutManager(this)
                recyclerView.adapter = ListHitsAdapter(history.toList())
                buttonDismiss.setOnClickListener {
                    this@ListHitsActivity.finish()
                }
            }
        }
    }
}
