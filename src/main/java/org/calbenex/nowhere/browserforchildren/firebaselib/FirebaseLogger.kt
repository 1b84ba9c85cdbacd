/*
 * Buffers remote debug log lines and writes them to a Firebase Realtime Database tree, and
 * forwards named events to Firebase Analytics. A message given to debugRemote is written at once
 * when sign-in has succeeded, remote config has arrived and debugging is enabled for this user and
 * version. Otherwise it waits in a bounded in-memory queue. Sign-in and config fetch run on IO
 * coroutines, and when both are done they drop a stale queue and flush the rest, putting header
 * lines first on the first flush after start or after a drop. The queue and the header flag are
 * changed inside methods synchronized on this object.
 */
package org.calbenex.nowhere.browserforchildren.firebaselib

import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.analytics.ktx.logEvent
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.ktx.Firebase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.calbenex.nowhere.browserforchildren.BuildConfig
import org.calbenex.nowhere.browserforchildren.Config
import org.calbenex.nowhere.browserforchildren.Debug
import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedList
import java.util.Locale

object FirebaseLogger {

    /**
     * Cap on queued messages; debugRemote polls the head once the queue grows past it, so a 201st
     * entry evicts the oldest.
     */
    private const val UNSENTMSGQUEUE_SIZE: Int = 200
    /**
     * Minutes after which the queue counts as stale: 10 * 60 * 1000 = 600000 ms in
     * dumpMsgQueueIfTooOld.
     */
    private const val UNSENTMSGQUEUE_MINUTESSTALE = 10
    /**
     * Epoch millis until which the temporary enable proposes debugging; at 0 the comparison in
     * isRemoteDebugEnabled never passes for it.
     */
    private var debug_enabled_until_millis = 0L
    private val unsentMsgQueue: LinkedList<RemoteLogMessage> = LinkedList<RemoteLogMessage>()
    internal var gettingReady: Boolean = false
    /**
     * True when the next flush must put header lines in front; set again whenever queued messages
     * were dropped.
     */
    private var needToSendHeaders: Boolean = true

    /**
     * Runs on first access to the object: starts preparation and registers a default for each of
     * the six regex keys that isRemoteDebugEnabled reads.
     */
    init {
        Debug.local("FirebaseLogger constructor")
        getFirebaseReady()
        FirebaseConfig.addDefaultConfig("debug_propose_ids_regex", "")
        FirebaseConfig.addDefaultConfig("debug_propose_version_regex", "")
        FirebaseConfig.addDefaultConfig("debug_filter_ids_regex", "")
        FirebaseConfig.addDefaultConfig("debug_filter_version_regex", "")
        FirebaseConfig.addDefaultConfig("debug_force_ids_regex", "")
        FirebaseConfig.addDefaultConfig("debug_force_version_regex", "")
    }

    private fun getFirebaseReady() {
        // Being ready and enabled here is recorded as an analytics error event, and nothing is
        // launched.
        if (getReadyAndEnabled()) {
            logEvent("ERROR_Impossible_getFirebaseReady")
            gettingReady = false
            return
        }
        // Stops repeated calls from launching duplicate coroutines while one runs. Auth and config
        // may each launch one, and whichever finds both ready flushes the queue. Each clears the
        // flag when it ends, so a later call tries a failed sign-in or fetch again.
        if (gettingReady) {
            return
        }
        if (!FirebaseAuth.authenticated) {
            gettingReady = true
            GlobalScope.launch(Dispatchers.IO) {
                FirebaseAuth.authenticate()
                gettingReady = false
                // Checked again after sign-in because config may still be missing or debugging
                // disabled; then messages stay queued.
                if (getReadyAndEnabled()) {
                    dumpMsgQueueIfTooOld()
                    sendQueuedMessages()
                }
            }
        }
        if (!FirebaseConfig.configReceived) {
            gettingReady = true
            GlobalScope.launch(Dispatchers.IO) {
                FirebaseConfig.fetchRemoteConfig()
                gettingReady = false
                if (getReadyAndEnabled()) {
                    dumpMsgQueueIfTooOld()
                    sendQueuedMessages()
                }
            }
        }
    }

    // The queue is shared by the caller's thread and the sign-in and config coroutines.
    @Synchronized
    internal fun sendQueuedMessages() {
        if (!getReadyAndEnabled()) {
            return
        }
        if (unsentMsgQueue.isNotEmpty()) {
            // Headers go in only while messages are waiting, once per needToSendHeaders cycle.
            if (needToSendHeaders) {
                queueDebugAppHeaders()
                needToSendHeaders = false
            }
            Debug.local("Sending ${unsentMsgQueue.size} queued messages...")
            try {
                // If one send throws, the rest are skipped, but the clear below still runs, so
                // they are not retried.
                for (queued in unsentMsgQueue) {
                    actuallySendLog(queued)
                }
            } catch (ex: Exception) {
                Debug.logEvent("ERROR_Exception_could_not_send_logs")
            }

            unsentMsgQueue.clear()
        }
    }

    private fun queueDebugAppHeaders() {
        val addToHeaderQueue = LinkedList<RemoteLogMessage>()
        // Headers take nanos starting 100 before the first queued message and rising by one, so
        // the seven headers get first-100 to first-94 and sort ahead of it; they also share its
        // date.
        var nanotimestamp = if (unsentMsgQueue.isEmpty()) System.nanoTime() else unsentMsgQueue.first.nanos - 100
        val now = if (unsentMsgQueue.isEmpty()) Date() else unsentMsgQueue.first.date

        addToHeaderQueue.add(RemoteLogMessage("###  LOGGING STARTS  ###", nanotimestamp++, now))
        addToHeaderQueue.add(RemoteLogMessage("  FB Msg Token: " + "FIXME", nanotimestamp++, now))
        addToHeaderQueue.add(RemoteLogMessage("  FB User ID: ${FirebaseAuth.getUserId()}", nanotimestamp++, now))
        addToHeaderQueue.add(RemoteLogMessage("  App ID: " + BuildConfig.APPLICATION_ID, nanotimestamp++, now))
        addToHeaderQueue.add(RemoteLogMessage("  Android version: " + Config.androidVersion, nanotimestamp++, now))
        addToHeaderQueue.add(RemoteLogMessage("  App version: " + BuildConfig.VERSION_NAME, nanotimestamp++, now))
        addToHeaderQueue.add(RemoteLogMessage("  Device: " + Config.deviceName, nanotimestamp++, now))

        if (unsentMsgQueue.isEmpty()) {
            unsentMsgQueue.addAll(addToHeaderQueue)
        } else {
            // Inserting each header at index i keeps their order at the front of the queue.
            for (i in 0 until addToHeaderQueue.size) {
                unsentMsgQueue.add(i, addToHeaderQueue[i])
            }
        }
    }

    @Synchronized
    internal fun dumpMsgQueueIfTooOld(): Boolean {
        try {
        if (unsentMsgQueue.isEmpty()) {
            return false
        }
        // Age comes from the newest message at the tail, so the queue is dropped only when nothing
        // was added for over 600000 ms.
        if (Date().getTime() - unsentMsgQueue.last.date.getTime() > UNSENTMSGQUEUE_MINUTESSTALE * 60 * 1000.0) {
            Debug.local("Dumping firebase message queue because it's too old")
            unsentMsgQueue.clear()
            needToSendHeaders = true
            return true
        }
        return false
        } catch (ex:Exception) {
            logEvent("ERROR_Exception_dumpMsgQueueIfTooOld")
            return false
        }
    }

    private fun actuallySendLog(msg: RemoteLogMessage) {

        // Without a user id nothing is written and the message is gone.
        val userId = FirebaseAuth.getUserId()
        if (userId == null) {
            return
        }

        val db = FirebaseDatabase.getInstance()
        val dbRef = db.getReference("debug")

        // The key joins the date's minutes and seconds with nanos modulo 1e9 padded to nine
        // digits; a date at 12:34 with nanos 5000001234 gives "12m34s000001234ns".
        val fraction = msg.nanos % 1_000_000_000
        val values: MutableMap<String, Any> = HashMap()
        values[SimpleDateFormat("mm'm'ss's'", Locale.ENGLISH).format(msg.date)
                .toString() + String.format(Locale.ENGLISH, "%09d", fraction) + "ns"] =
            msg.message

        val dateyyyyMM = SimpleDateFormat("yyyyMM", Locale.ENGLISH).format(msg.date)
        val datedHh = SimpleDateFormat("dd HH", Locale.ENGLISH).format(msg.date)
        // Replaces the characters the Realtime Database rejects in keys with underscores, so
        // "1.2.3" becomes "1_2_3".
        val versionCheerfullyUnderscored = BuildConfig.VERSION_NAME.replace("[.#$\\[\\]]".toRegex(), "_")

        // Path is debug/version/yyyyMM/first uid char/second uid char/uid/yyyyMMdd HHh;
        // updateChildren merges the one key, so an hour's messages collect under one node. The
        // user id needs at least two characters for the substrings.
        dbRef
            .child(versionCheerfullyUnderscored)
            .child(dateyyyyMM)
            .child(userId.substring(0, 1))
            .child(userId.substring(1, 2))
            .child(userId)
            .child(dateyyyyMM + datedHh + "h")
            .updateChildren(values)

    }

    public fun enableRemoteDebugTemporarily() {
        // 1000*60*5 = 300000 ms, five minutes from now; the queue is flushed at once if this makes
        // debugging enabled.
        debug_enabled_until_millis = System.currentTimeMillis() + (1000*60*5)
        if (getReadyAndEnabled()) {
            dumpMsgQueueIfTooOld()
            sendQueuedMessages()
        }
    }

    private fun isFirebaseReady(): Boolean {
        return FirebaseAuth.authenticated && FirebaseConfig.configReceived
    }

    internal fun getReadyAndEnabled(): Boolean {
        return isFirebaseReady() && isRemoteDebugEnabled()
    }

    /**
     * Drops every character but letters, digits and underscore, then leading digits and
     * underscores, then cuts to 40; "9_Error-page!" becomes "Errorpage".
     */
    private fun normalizeEventName(orig: String): String {
        val normalized = orig
            .replace("[^A-Za-z0-9_]".toRegex(), "")
            .replace("^[0-9_]*".toRegex(), "")
        return normalized.substring(0, Math.min(normalized.length, 40))
    }

    public fun logEvent(label: String) {
        Firebase.analytics.logEvent(normalizeEventName(label), null)
    }

    public fun logEvent(label: String, param1_key: String, param1_value: String) {
        Firebase.analytics.logEvent(normalizeEventName(label)) {
            param(param1_key, param1_value)
        }
    }

    public fun logEvent(label: String, param1_key: String, param1_value: Long) {
        Firebase.analytics.logEvent(normalizeEventName(label)) {
            param(param1_key, param1_value)
        }
    }

    /**
     * Stale messages are dropped before deciding, so a new message never joins a queue that would
     * be discarded.
     */
    @Synchronized
    public fun debugRemote(message: String) {
        dumpMsgQueueIfTooOld()
        val msg = RemoteLogMessage(message)
        if (getReadyAndEnabled()) {
            //Flush the queue before sending most recent logs, so the logs are in order in DB.
            sendQueuedMessages()
            actuallySendLog(msg)
        } else {
            unsentMsgQueue.add(msg)
            if (unsentMsgQueue.size > UNSENTMSGQUEUE_SIZE) {
                // Dropping the head may remove a header line, hence the flag below.
                unsentMsgQueue.poll()
                needToSendHeaders = true // The oldest message, possibly a header, was dropped
            }
            // When ready but disabled, the message just waits in the queue; no preparation is
            // started.
            if (!isFirebaseReady()) {
                getFirebaseReady()
            }
        }
    }

    private fun isRemoteDebugEnabled(): Boolean {
        try {
            val userId = FirebaseAuth.getUserId()
            if (userId == null) return false
            // Force rules are checked first and skip the filter rules entirely.
            if (Regex(FirebaseConfig.getRemoteConfigString("debug_force_ids_regex","")).matches(userId)) return true
            if (Regex(FirebaseConfig.getRemoteConfigString("debug_force_version_regex","")).matches(BuildConfig.VERSION_NAME)) return true
            // A beta version, a matching propose rule or the temporary enable proposes debugging,
            // and a matching filter rule turns the proposal down.
            if ((BuildConfig.VERSION_NAME.contains("b")
                || Regex(FirebaseConfig.getRemoteConfigString("debug_propose_ids_regex","")).matches(userId)
                || Regex(FirebaseConfig.getRemoteConfigString("debug_propose_version_regex","")).matches(BuildConfig.VERSION_NAME)
                || System.currentTimeMillis().compareTo(debug_enabled_until_millis) < 0)
                && !Regex(FirebaseConfig.getRemoteConfigString("debug_filter_ids_regex","")).matches(userId)
                && !Regex(FirebaseConfig.getRemoteConfigString("debug_filter_version_regex","")).matches(BuildConfig.VERSION_NAME)) return true
        } catch (ex:Exception) {
            // A bad pattern or failed lookup turns debugging off rather than throwing to the
            // caller.
            logEvent("ERROR_Exception_isRemoteDebugEnabled")
            return false
        }
        return false
    }

}
