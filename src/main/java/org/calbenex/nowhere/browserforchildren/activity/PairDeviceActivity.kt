/*
 * Pairs a child's device with a parent's device, choosing its branch from Config.isParentsVersion.
 * In the child build, the typed code either sets a demo user directly or starts
 * PairDeviceViewModel's invitee flow. In the parent build, the activity starts the inviter flow
 * and shows its return value as the code. Each side collects a pairing-status stream from the view
 * model, and on S3_UserCreated it shows success, waits 1.5 seconds, then opens
 * BookmarkListActivity and finishes. A companion helper draws a QR code for the other app's store
 * page, and onStart skips pairing for a child build that already has a paired parent.
 */
package org.calbenex.nowhere.browserforchildren.activity

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.WriterException
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import java.util.Hashtable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.calbenex.nowhere.browserforchildren.Config
import org.calbenex.nowhere.browserforchildren.Debug
import org.calbenex.nowhere.browserforchildren.R
import org.calbenex.nowhere.browserforchildren.entity.UserEntity
import org.calbenex.nowhere.browserforchildren.firebaselib.FirebaseAuth
import org.calbenex.nowhere.browserforchildren.ui.ValidationTextViewWatcher
import org.calbenex.nowhere.browserforchildren.viewmodel.PairDeviceViewModel
import org.calbenex.nowhere.browserforchildren.viewmodel.PairDeviceViewModel.PairingStatus.Error
import org.calbenex.nowhere.browserforchildren.viewmodel.PairDeviceViewModel.PairingStatus.Init
import org.calbenex.nowhere.browserforchildren.viewmodel.PairDeviceViewModel.PairingStatus.S1_InvitationCreated
import org.calbenex.nowhere.browserforchildren.viewmodel.PairDeviceViewModel.PairingStatus.S2_ChildAccepted
import org.calbenex.nowhere.browserforchildren.viewmodel.PairDeviceViewModel.PairingStatus.S3_UserCreated
import org.calbenex.nowhere.browserforchildren.viewmodel.PairDeviceViewModel.PairingStatus.S4_InvitationDeleted

class PairDeviceActivity : AppCompatActivity() {

    private lateinit var viewModel: PairDeviceViewModel
    /**
     * Becomes true once the invitee collector is registered, so later presses of the pair button
     * reuse that collector instead of adding another one on inviteeState; nothing resets it for
     * the life of this activity instance.
     */
    private var collectingInvitee = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pair_device)
        Debug.remote("Create ${javaClass.simpleName}")

        val txtIntro = findViewById<TextView>(R.id.txt_intro)
        val imgAppQr = findViewById<ImageView>(R.id.img_app_qr)
        val txtAction = findViewById<TextView>(R.id.txt_action)
        val txtStatusUpdate = findViewById<TextView>(R.id.txt_status)
        val txtCodeView = findViewById<TextView>(R.id.txt_code_view)
        val buttonPair = findViewById<Button>(R.id.button_pair)
        val txtCodeInput = findViewById<TextInputEditText>(R.id.txt_code)
        val txtCodeInputLayout = findViewById<TextInputLayout>(R.id.code_input_layout)
        val buttonInstructions = findViewById<Button>(R.id.buttonInstructions)
        // Because the view model is scoped to this activity through ViewModelProvider, the same
        // PairDeviceViewModel instance is returned after a configuration change.
        viewModel = ViewModelProvider(this).get(PairDeviceViewModel::class.java)

        buttonInstructions.setOnClickListener {
            startActivity(Intent(this, InstructionsActivity::class.java))
        }
        // CHILDREN's DEVICE

        if (!Config.isParentsVersion) {
            txtIntro.text = getString(R.string.instruc_p4_this_is_children)
            txtAction.text = getString(R.string.pair_action_child)
            txtCodeView.visibility = View.GONE
            // Draws a 200-pixel QR code that links to the store page of the parents' package, so
            // the parent's phone can scan it and install that app.
            imgAppQr.setImageBitmap(encodeAsBitmap("https://play.google.com/store/apps/details?id=${getString(R.string.package_id_parents)}",200))
            txtCodeInput.addTextChangedListener(ValidationTextViewWatcher(this, ValidationTextViewWatcher.VALIDATOR_NOT_EMPTY, txtCodeInputLayout, txtCodeInput))
            buttonPair.setOnClickListener {

                // Without a signed-in user id the press does nothing; the id is read again with !!
                // further down when the invitee flow starts.
                FirebaseAuth.getUserId() ?: return@setOnClickListener
                val inputTxt = txtCodeInput.text.toString()

                // An input of exactly 12 characters is handled as a demo account code and never
                // reaches the invitee flow. For example, "abcdefghijkl" goes to setDemoUser, while
                // 6 characters or an empty field goes to startInviteeFlow.
                if (inputTxt.length == 12) {
                    // demo user
                    viewModel.setDemoUser(inputTxt)
                    Debug.logEvent("SUCCESS_setting_demo_account")
                    txtStatusUpdate.text = getString(R.string.pair_successful)
                    // The 1.5-second delay keeps the success text on screen before navigating;
                    // lifecycleScope cancels this coroutine if the activity is destroyed before
                    // the delay ends, so no navigation happens then.
                    lifecycleScope.launch(Dispatchers.Default) {
                        delay(1500L)
                        val intent = Intent(this@PairDeviceActivity, BookmarkListActivity::class.java)
                        startActivity(intent)
                        finish()
                    }
                } else {

                    // The collector is registered before `startInviteeFlow` is called, and it is
                    // tied to this activity's lifecycle. One collector serves every press.
                    if (!collectingInvitee) CollectFlow.withinLifecycle(this, viewModel.inviteeState) { pairingStatus ->
                        Debug.local("${javaClass.simpleName} received: ${pairingStatus::class.java.simpleName}")
                        // S2_ChildAccepted and S4_InvitationDeleted change nothing on the child
                        // screen; only Init, Error, S1 and S3 update the status text.
                        when (pairingStatus) {
                            is Init -> { txtStatusUpdate.text = "" }
                            is Error -> {
                                txtStatusUpdate.text = getString(R.string.error_flow_operation_access)
                                Debug.logEvent("ERROR_pairing_children")
                                Debug.remote("  pairingStatus error ${pairingStatus.error}")
                            }
                            is S1_InvitationCreated -> {
                                txtStatusUpdate.text = getString(R.string.pair_waiting_parent)
                            }
                            is S2_ChildAccepted -> {}
                            is S3_UserCreated -> {
                                Debug.logEvent("SUCCESS_pairing_children")
                                txtStatusUpdate.text = getString(R.string.pair_successful)
                                // Uses the same delayed hand-off as the demo path, so both
                                // successful child paths end in BookmarkListActivity with this
                                // activity finished.
                                lifecycleScope.launch(Dispatchers.Default) {
                                    delay(1500L)
                                    val intent = Intent(this@PairDeviceActivity, BookmarkListActivity::class.java)
                                    startActivity(intent)
                                    finish()
                                }
                            }
                            is S4_InvitationDeleted -> {}
                        }
                    }
                    // Set after the collector is registered, so any second press skips
                    // registration and only starts a new invitee flow on the existing collector.
                    collectingInvitee = true

                    // Sends the typed code together with the current user id; each press calls
                    // this again, even while an earlier attempt is still waiting.
                    viewModel.startInviteeFlow(inputTxt, FirebaseAuth.getUserId()!!)
                }
            }
        }

        // PARENTS DEVICE

        if (Config.isParentsVersion) {
            // check user id
            FirebaseAuth.getUserId() ?: return
            // Execution reaches this point only when a user id exists; otherwise onCreate has
            // already returned and the parent build keeps the layout's default texts.
            txtIntro.text = getString(R.string.instruc_p4_this_is_parent)
            txtAction.text = getString(R.string.pair_action_parent)
            // The parent only shows a code and never types one, so the input field and the pair
            // button are hidden.
            txtCodeInputLayout.visibility = View.GONE
            buttonPair.visibility = View.GONE
            imgAppQr.setImageBitmap(encodeAsBitmap("https://play.google.com/store/apps/details?id=${getString(R.string.package_id_children)}",200))
            // The collector is registered before startInviterFlow runs below, so statuses emitted
            // from the start of the inviter flow reach this handler.
            CollectFlow.withinLifecycle(this, viewModel.inviterState) { pairingStatus ->
                Debug.local("${javaClass.simpleName} received: ${pairingStatus::class.java.simpleName}")
                when (pairingStatus) {
                    is Init -> {}
                    is Error -> {
                        txtStatusUpdate.text = getString(R.string.error_flow_operation_access)
                        Debug.logEvent("ERROR_pairing_parent")
                        Debug.remote("  pairingStatus error ${pairingStatus.error}")
                    }
                    is S1_InvitationCreated -> {
                        txtStatusUpdate.text = getString(R.string.pair_waiting_child)
                    }
                    is S2_ChildAccepted -> {}
                    is S3_UserCreated -> {
                        Debug.logEvent("SUCCESS_pairing_parent")
                        txtStatusUpdate.text = getString(R.string.pair_successful)
                        // Mirrors the child's success hand-off: the status text stays visible for
                        // 1.5 seconds, then the bookmark list opens and this activity finishes.
                        lifecycleScope.launch(Dispatchers.Default) {
                            delay(1500L)
                            val intent = Intent(this@PairDeviceActivity, BookmarkListActivity::class.java)
                            startActivity(intent)
                            finish()
                        }
                    }
                    is S4_InvitationDeleted -> {}
                }
            }
            // Starts the inviter flow for a child-type invitee, and its return value becomes the
            // code shown to the parent.
            txtCodeView.text = viewModel.startInviterFlow(FirebaseAuth.getUserId()!!, UserEntity.UserType.Child)
        }
    }


    companion object {
        /**
         * Encodes content as a square QR code of width by width pixels with error correction level
         * L, and returns null if ZXing throws a WriterException.
         */
        fun encodeAsBitmap(content: String, width: Int): Bitmap? {
            val writer = QRCodeWriter()
            var bitmap: Bitmap? = null
            try {
                val hints = Hashtable<EncodeHintType, Any>()
                hints[EncodeHintType.ERROR_CORRECTION] = ErrorCorrectionLevel.L
                val bitMatrix = writer.encode(content, BarcodeFormat.QR_CODE, width, width, hints)
                val widthBitMat = bitMatrix.width
                val heightBitMat = bitMatrix.height
                // The bitmap takes the matrix's own dimensions rather than the requested width,
                // and it uses RGB_565 because only black and white are needed, so no alpha channel
                // is kept.
                val bmp: Bitmap = Bitmap.createBitmap(widthBitMat, heightBitMat, Bitmap.Config.RGB_565)
                // Copies one matrix cell to each pixel; a width of 200 gives a 200 by 200 matrix
                // and 40,000 setPixel calls.
                for (x in 0 until widthBitMat) {
                    for (y in 0 until heightBitMat) {
                        bmp.setPixel(x, y, if (bitMatrix[x, y]) Color.BLACK else Color.WHITE)
                    }
                }
                bitmap = bmp
            } catch (e: WriterException) {
                e.printStackTrace()
            }
            return bitmap
        }
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, including a return from InstructionsActivity, and sends a child
        // build that already has a paired parent straight to the bookmark list without pairing
        // again.
        if (!Config.isParentsVersion && Config.pairedParent != null) {
            startActivity(Intent(this,BookmarkListActivity::class.java))
            finish()
        }
    }

}
