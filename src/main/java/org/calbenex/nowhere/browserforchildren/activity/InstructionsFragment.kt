/*
 * Shows one of four instruction pages, chosen by an index kept in the fragment arguments:
 * onCreateView picks the layout, and onViewCreated fills in text that depends on
 * Config.isParentsVersion. The last page also shows a QR code pointing at the other edition's
 * package, plus a button that passes the host activity's intent extras to PairDeviceActivity and
 * then closes the host.
 */
package org.calbenex.nowhere.browserforchildren.activity

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import org.calbenex.nowhere.browserforchildren.Config
import org.calbenex.nowhere.browserforchildren.Debug
import org.calbenex.nowhere.browserforchildren.R

class InstructionsFragment() : Fragment() {

    // The page is kept in the arguments, so the fragment manager can make the fragment again,
    // with its no-argument constructor, on rotation or after the process is restored.
    constructor(page: Int) : this() {
        arguments = Bundle().apply { putInt("page", page) }
    }

    /**
     * Read from the arguments on every access; requireArguments throws if the no-argument
     * constructor was used without setting arguments, and a missing "page" key reads as 0.
     */
    val page: Int
        get() = requireArguments().getInt("page")

    companion object {
        // Matches the four layouts below; callers should keep indices in 0 until numPages.
        const val numPages = 4
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Any index outside 0..2 falls to the last page, so 3 and also an out-of-range 7 both
        // inflate instructions_page_4.
        val layout = when (page) {
            0 -> R.layout.instructions_page_1
            1 -> R.layout.instructions_page_2
            2 -> R.layout.instructions_page_3
            else -> R.layout.instructions_page_4
        }
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Debug.remote("Create ${this.javaClass.simpleName}")

        // Only the pages at index 1 and 3 need code; the other pages are static layouts.
        if (page == 1) {
            val body = view.findViewById<TextView>(R.id.textWhatYouAre)
            if (Config.isParentsVersion) {
                body.text = getString(R.string.instruc_p2_you_are_parent)
            } else {
                body.text = getString(R.string.instruc_p2_you_are_children)
            }
        } else if (page == 3) {
            val imgQr = view.findViewById<ImageView>(R.id.img_app_qr)
            // Each edition encodes the store listing of the opposite package, so the parents
            // edition shows the children package id and the reverse; 200 is the size passed to
            // encodeAsBitmap.
            val qr = PairDeviceActivity.encodeAsBitmap("https://play.google.com/store/apps/details?id=${if (Config.isParentsVersion) getString(R.string.package_id_children) else getString(R.string.package_id_parents)}", 200)
            imgQr.setImageBitmap(qr)

            view.findViewById<Button>(R.id.pairButton).setOnClickListener {
                Debug.logEvent("USER_ACTION_Pair_Device")
                val pairingIntent = Intent(activity, PairDeviceActivity::class.java)
                // Whatever extras started the host activity are forwarded, so the pairing screen
                // sees the same launch data.
                val extras = activity?.intent?.extras
                if (extras != null) {
                    pairingIntent.putExtras(activity?.intent!!.extras!!)
                }
                startActivity(pairingIntent)
                // Finishing the host means pressing back from pairing does not return to these
                // instructions.
                activity?.finish()
            }
            val body = view.findViewById<TextView>(R.id.whatYouAre2)
            if (Config.isParentsVersion) {
                body.text = getString(R.string.instruc_p4_this_is_parent)
            } else {
                body.text = getString(R.string.instruc_p4_this_is_children)
            }
        }
    }
}
