package org.calbenex.nowhere.browserforchildren

import android.os.Looper
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.calbenex.nowhere.browserforchildren.data.AllowedDomainRepository
import org.calbenex.nowhere.browserforchildren.repository.BookmarksRepository
import org.calbenex.nowhere.browserforchildren.repository.UsersRepository
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

/**
 * Runs the main looper, moving its clock on, until [condition] holds: callbacks of the database
 * and sign-in stand-ins, coroutine delays and background threads all get their turn.
 */
fun waitUntil(what: String = "condition", seconds: Int = 20, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        if (condition()) return
        Thread.sleep(10)
    }
    fail("timed out waiting for $what")
}

/** What the shared database holds at [path] now, as another device would read it. */
fun readDatabase(path: String): Any? {
    var value: Any? = "unread"
    FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(object : ValueEventListener {
        override fun onDataChange(snapshot: DataSnapshot) { value = snapshot.value }
        override fun onCancelled(error: DatabaseError) { value = error }
    })
    waitUntil("read of $path") { value != "unread" }
    return value
}

/**
 * Empties the shared database and its rules, then has the app's repositories load again from the
 * root that Config now gives, as the app does after pairing.
 */
fun freshDatabase() {
    FirebaseDatabase.deniedPaths.clear()
    FirebaseDatabase.getInstance().getReference("/").removeValue()
    BookmarksRepository.reload()
    UsersRepository.reload()
    AllowedDomainRepository.getInstance().reload()
}

/** An HTTP server on this machine's loopback address, logging the paths it is asked for. */
class LocalServer : AutoCloseable {
    val requests = CopyOnWriteArrayList<String>()
    private val routes = ConcurrentHashMap<String, (HttpExchange) -> Unit>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        executor = Executors.newCachedThreadPool()
        createContext("/") { exchange ->
            requests.add(exchange.requestURI.path)
            val route = routes[exchange.requestURI.path]
            if (route == null) exchange.sendResponseHeaders(404, -1) else route(exchange)
            exchange.close()
        }
        start()
    }
    val base = "http://127.0.0.1:${server.address.port}"

    fun route(path: String, handler: (HttpExchange) -> Unit) = apply { routes[path] = handler }

    fun serve(path: String, type: String, body: ByteArray, status: Int = 200) = route(path) {
        it.responseHeaders.add("Content-Type", type)
        it.sendResponseHeaders(status, body.size.toLong())
        it.responseBody.write(body)
    }

    override fun close() = server.stop(0)
}
