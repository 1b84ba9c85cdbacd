/*
 * Shows a dialog asking the user to rate the app and records the answer in ConfigAppRater. Callers
 * invoke appSucceededShouldRate after each success and, when it returns true, call newInstance to
 * show the dialog. Each button stores a dontBotherUntil time that later checks compare against the
 * clock.
 */
package org.calbenex.nowhere.browserforchildren.activity

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import org.calbenex.nowhere.browserforchildren.ConfigAppRater
import org.calbenex.nowhere.browserforchildren.Debug
import org.calbenex.nowhere.browserforchildren.R

class AppRaterFragment : DialogFragment() {
    companion object {
        fun newInstance(fragmentManager: FragmentManager) {
            val ars = AppRaterFragment()
            ars.show(fragmentManager, null)
        }
        /**
         * Counts every call toward successCount, even while postponed, then returns true only once
         * dontBotherUntil has passed, at least 7 successes exist and a week has elapsed since
         * firstLaunchMillis; e.g. the 7th success on day 8 returns true.
         */
        fun appSucceededShouldRate(): Boolean {
            val successCount = ConfigAppRater.successCount + 1
            ConfigAppRater.successCount = successCount
            if (ConfigAppRater.dontBotherUntil > System.currentTimeMillis())
                return false
            val oneWeek = 7L*24*3600*1000
            val firstLaunch = ConfigAppRater.firstLaunchMillis
            if (successCount>=7 && System.currentTimeMillis()>=(firstLaunch+oneWeek)) {
                Debug.logEvent("AppRater_should_launch")
                return true
            }
            return false
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_app_rater, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val rateApp = view.findViewById<Button>(R.id.but_rate_app)
        val remindLater = view.findViewById<Button>(R.id.but_remind_me_later)
        val dontCare = view.findViewById<Button>(R.id.but_i_dont_care)
        rateApp.setOnClickListener {
            // A missing store app is ignored, so the dialog still closes and stops asking.
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+ resources.getString(R.string.package_id_parents))))
            } catch (e: ActivityNotFoundException) {}
            // Long.MAX_VALUE is never below the current time, so appSucceededShouldRate never
            // returns true again.
            ConfigAppRater.dontBotherUntil = java.lang.Long.MAX_VALUE
            dismiss()
        }
        remindLater.setOnClickListener {
            // Postpones by one day, 86,400,000 ms.
            ConfigAppRater.dontBotherUntil = System.currentTimeMillis()+(24*3600*1000)
            dismiss()
        }
        dontCare.setOnClickListener {
            ConfigAppRater.dontBotherUntil = java.lang.Long.MAX_VALUE
            dismiss()
        }
    }

}
