/*
 * Receives Firebase Cloud Messaging traffic and turns it into system notifications and a message
 * screen. The outer singleton, reached through getInstance, holds the latest registration token.
 * That token arrives asynchronously, either from fetchFCMtoken or from the service's onNewToken.
 * For each incoming message that has a notification payload, the service builds an intent carrying
 * the title, the body and every data entry as string extras, wraps it in a one-shot PendingIntent
 * and posts it on a fixed channel. CloudMessageActivity reads the same title, body and
 * FCM_play_store extra keys to show the message and, when asked, a button to the store listing.
 */
package org.calbenex.nowhere.browserforchildren.firebaselib

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import java.util.Locale
import java.util.Random

import org.calbenex.nowhere.browserforchildren.App
import org.calbenex.nowhere.browserforchildren.BuildConfig
import org.calbenex.nowhere.browserforchildren.Debug
import org.calbenex.nowhere.browserforchildren.R
import org.calbenex.nowhere.browserforchildren.activity.BookmarkListActivity

class FirebaseWrapper private constructor(private val app: App) {

    /**
     * Stays "unavailable" until the fetchFCMtoken listener succeeds or the service's onNewToken
     * overwrites it.
     */
    var fCMtoken: String = "unavailable"

    /**
     * Returns at once; the token is only stored later, when the task completes on its listener.
     */
    fun fetchFCMtoken() {
        // Get token
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                Debug.local("Fetching FCM registration token failed " + task.exception)
                // On failure the previously held token, possibly "unavailable", is kept unchanged.
                return@addOnCompleteListener
            }

            // Get new FCM registration token
            val token = task.result

            Debug.local("Fetching FCM registration token succeeded: " + token)
            fCMtoken = token

        }
    }

    //
    //  Service to fetch cloud messages
    //
    class CloudMessageReceiverService : FirebaseMessagingService() {

        companion object {
            private val TAG = "FirebaseMsgReceiverService"
        }

        // The application is only attached once the service has been created
        lateinit var app: App

        override fun onCreate() {
            super.onCreate()
            // onNewToken depends on this assignment having run; reading the lateinit field before
            // onCreate would throw.
            app = application as App
        }

        override fun onNewToken(mToken: String) {
            super.onNewToken(mToken)
            // Creates the singleton if nothing has created it yet, so a token arriving first is
            // not lost.
            val firebaseWrapper = getInstance(app)
            firebaseWrapper!!.fCMtoken = mToken
        }

        override fun onMessageReceived(remoteMessage: RemoteMessage) {
            // Messages without a notification payload are dropped here, so data-only messages
            // never produce a notification.
            if (remoteMessage.notification == null)
                return

            // A missing title or body becomes an empty string rather than null.
            val title =
                if (remoteMessage.notification!!.title != null) remoteMessage.notification!!.title else ""
            val message =
                if (remoteMessage.notification!!.body != null) remoteMessage.notification!!.body else ""
            val data = remoteMessage.data
            Log.d("FirebaseWrapper", "FCM notification received: $message")
            sendNotification(title, message, data)
        }

        private fun sendNotification(
            messageTitle: String?,
            messageBody: String?,
            messageData: Map<String, String>
        ) {
            val intent = Intent(this, BookmarkListActivity::class.java)
            intent.putExtra("FCM_title", messageTitle)
            intent.putExtra("FCM_body", messageBody)
            // The getter draws a new random number on each read, so it is read once here to keep
            // the PendingIntent request code and the notification id equal.
            val requestCode = requestCode

            // Data entries are written after the title and body, so a data key named FCM_title or
            // FCM_body replaces those extras.
            for (entry in messageData.entries) {
                intent.putExtra(entry.key, entry.value)
            }

            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

            // FLAG_ONE_SHOT lets the PendingIntent fire only once, and FLAG_IMMUTABLE stops its
            // extras from being changed by whoever sends it.
            val pendingIntent = PendingIntent.getActivity(
                this, requestCode, intent,
                PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
            )
            val defaultSoundUri =
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

            val channelId = "firebase_notif_channel"
            val notificationBuilder = NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_logo_white)
                .setLargeIcon(
                    BitmapFactory.decodeResource(
                        resources,
                        R.mipmap.ic_launcher
                    )
                )
                .setContentTitle(messageTitle).setContentText(messageBody).setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent)

            val notificationManager =
                getSystemService(NOTIFICATION_SERVICE) as NotificationManager

            // Since android Oreo notification channel is needed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Recreating a channel with an existing ID does not add a duplicate, so running
                // this for every message is harmless.
                val channel = NotificationChannel(
                    channelId, "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT
                )
                notificationManager.createNotificationChannel(channel)
            }

            // Because the id differs per message, each message gets its own notification instead
            // of replacing the previous one.
            notificationManager.notify(requestCode, notificationBuilder.build())
        }

        // requestCode is used to differentiate between different messages
        private val requestCode: Int
            get() {
                val r = Random()
                // nextInt(900000) yields 0 to 899999, so the result ranges from 100 to 900099.
                return r.nextInt(900000) + 100
            }
    }

    class CloudMessageActivity : AppCompatActivity() {

        private lateinit var app: App

        override fun onCreate(savedInstanceState: Bundle?) {
            app = (application as App)
            super.onCreate(savedInstanceState)

            setContentView(R.layout.activity_cloud_message)

            val messageTitle = if (intent.hasExtra("FCM_title")) intent.getStringExtra(
                "FCM_title"
            ) else ""
            val messageBody = if (intent.hasExtra("FCM_body")) intent.getStringExtra(
                "FCM_body"
            ) else ""
            // This is true only when the FCM_play_store extra equals "true" in any letter case.
            var showButtonForUpdate =
                intent.hasExtra("FCM_play_store") && intent.getStringExtra("FCM_play_store")
                    .equals("true", ignoreCase = true)

            // Update app
            if (messageTitle!!.lowercase(Locale.ROOT).contains("update"))
                // A title such as "App Update ready" also turns the button on, because the check
                // is a case-insensitive substring match.
                showButtonForUpdate = true

            val butGotoPlayStore = findViewById<Button>(R.id.but_play_store_cm)
            butGotoPlayStore.setOnClickListener {
                try {
                    // The market URI needs a store app to handle it; without one the exception is
                    // swallowed and the screen still closes.
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + BuildConfig.APPLICATION_ID)
                        )
                    )
                } catch (e: ActivityNotFoundException) {
                    // No store app available, just close
                }
                finish()
            }

            val butDismiss = findViewById<Button>(R.id.but_dismiss_cm)
            butDismiss.setOnClickListener {
                finish()
            }

            title = messageTitle
            val textView = findViewById<TextView>(R.id.textView_cm)
            textView.text = messageBody

            if (!showButtonForUpdate)
                // INVISIBLE hides the button but keeps its space in the layout.
                butGotoPlayStore.visibility = View.INVISIBLE
        }
    }

    companion object {

        private var instance: FirebaseWrapper? = null

        /**
         * Only the first call's app is used; later calls return the existing instance and ignore
         * their argument.
         */
        fun getInstance(app: App): FirebaseWrapper? {
            if (instance == null) {
                instance = FirebaseWrapper(app)
            }
            return instance
        }
    }
}
