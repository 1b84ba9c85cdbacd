package org.calbenex.nowhere.browserforchildren.firebaselib

import java.util.Date
import kotlin.math.min

/**
 * nanos and date are taken when the message is built.
 */
class RemoteLogMessage(var message: String, val nanos: Long = System.nanoTime(), val date: Date = Date()) {
    /**
     * A 5000-character message keeps its first 4000 characters.
     */
    private val MAXMSGSIZE = 4000
    init {
        // Truncate messages too long for the database (keeps the beginning)
        message = message.substring(0, min(MAXMSGSIZE, message.length))
    }
}
