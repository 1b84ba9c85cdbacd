/*
 * Follows the cloud-messaging path end to end. The receiver service stores a new token and posts a
 * notification only for a message with notification keys. The tap intent carries the title and the
 * store flag to BookmarkListActivity, which passes them on to CloudMessageActivity. message()
 * builds a RemoteMessage from string pairs in a Bundle. The second test opens CloudMessageActivity
 * directly to see when its store button shows.
 */
package org.calbenex.nowhere.browserforchildren

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.google.firebase.messaging.RemoteMessage
import org.calbenex.nowhere.browserforchildren.activity.BookmarkListActivity
import org.calbenex.nowhere.browserforchildren.firebaselib.FirebaseWrapper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest {
    /**
     * The cast fails at once if the application created from the manifest is not App.
     */
    private val app = RuntimeEnvironment.getApplication() as App
    private val notifications = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    private fun message(vararg entries: Pair<String, String>) =
        RemoteMessage(Bundle().apply { entries.forEach { (key, value) -> putString(key, value) } })

    @Test
    fun aNotificationMessageIsPostedAndItsTapShowsTheMessage() {
        val service = Robolectric.buildService(FirebaseWrapper.CloudMessageReceiverService::class.java).create().get()
        service.onNewToken("token-1")
        assertEquals("token-1", FirebaseWrapper.getInstance(app)!!.fCMtoken)

        // A message with only a data key posts no notification.
        service.onMessageReceived(message("level" to "2"))
        assertEquals(0, shadowOf(notifications).allNotifications.size)

        // A message with notification keys is posted on firebase_notif_channel with its title and
        // body.
        service.onMessageReceived(message("gcm.n.e" to "1", "gcm.n.title" to "News", "gcm.n.body" to "New pages", "FCM_play_store" to "true"))
        val notification = shadowOf(notifications).allNotifications.single()
        assertEquals("firebase_notif_channel", notification.channelId)
        assertEquals("News", shadowOf(notification).contentTitle)
        assertEquals("New pages", shadowOf(notification).contentText)
        // savedIntent is the Intent held inside the notification's PendingIntent.
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(BookmarkListActivity::class.java.name, tap.component!!.className)
        assertEquals("News", tap.getStringExtra("FCM_title"))
        assertEquals("true", tap.getStringExtra("FCM_play_store"))

        // The list is opened as a paired app that is not newly installed, and it must start
        // CloudMessageActivity from the tap extras.
        Config.pairedParent = "pm6parent"
        Config.justInstalled = false
        val list = Robolectric.buildActivity(BookmarkListActivity::class.java, tap).setup().get()
        val shown = shadowOf(list).nextStartedActivity
        assertEquals(FirebaseWrapper.CloudMessageActivity::class.java.name, shown.component!!.className)
        val message = Robolectric.buildActivity(FirebaseWrapper.CloudMessageActivity::class.java, shown).setup().get()
        assertEquals("News", message.title)
        assertEquals("New pages", message.findViewById<TextView>(R.id.textView_cm).text)
        // The store button shows because FCM_play_store was "true".
        assertEquals(View.VISIBLE, message.findViewById<Button>(R.id.but_play_store_cm).visibility)
        message.findViewById<Button>(R.id.but_dismiss_cm).performClick()
        assertTrue(message.isFinishing)
    }

    @Test
    fun theStoreButtonShowsOnlyForUpdates() {
        // Opens CloudMessageActivity with the given string extras and returns the visibility of
        // its store button.
        fun storeButton(vararg extras: Pair<String, String>): Int {
            val intent = Intent(app, FirebaseWrapper.CloudMessageActivity::class.java)
            extras.forEach { (key, value) -> intent.putExtra(key, value) }
            return Robolectric.buildActivity(FirebaseWrapper.CloudMessageActivity::class.java, intent).setup().get()
                .findViewById<Button>(R.id.but_play_store_cm).visibility
        }
        // No store flag, or a flag of "no", leaves the button invisible. A title containing UPDATE
        // shows it with no flag at all.
        assertEquals(View.INVISIBLE, storeButton("FCM_title" to "Hello", "FCM_body" to "Hi"))
        assertEquals(View.INVISIBLE, storeButton("FCM_title" to "Hello", "FCM_play_store" to "no"))
        assertEquals(View.VISIBLE, storeButton("FCM_title" to "Please UPDATE the app"))
    }
}
