/*
 * Tests UrlTools against a LocalServer on the loopback address. Each test fills the server with
 * routes, and @After stops it. failure() runs a block and returns the IOException message, failing
 * the test if nothing is thrown. Cases cover downloads to a file and to a string with retries, a
 * 403, a download stopped by the user, redirects with a hop limit, and finding URLs and domain
 * names in text.
 */
package org.calbenex.nowhere.browserforchildren

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import java.io.File
import java.io.IOException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

class UrlToolsTest {
    /**
     * JUnit builds a new instance for each test method, so each test gets its own server on a free
     * port.
     */
    private val server = LocalServer()

    @After
    fun stopServer() = server.close()

    /**
     * Returns the message of the IOException the block throws. Any other exception propagates
     * unchanged.
     */
    private fun failure(block: () -> Unit): String? {
        try {
            block()
        } catch (e: IOException) {
            return e.message
        }
        fail("no exception")
        return null
    }

    @Test
    fun downloadsToAFileAndToAStringRetryingAfterAPause() {
        // The body keeps a CRLF, so the file must match it byte for byte, line endings included.
        server.serve("/a.txt", "text/plain", "one\r\ntwo".toByteArray())
        val file = File.createTempFile("download", ".txt")
        assertTrue(UrlTools().downloadUrlToFile("${server.base}/a.txt", file, 2))
        assertEquals("one\r\ntwo", file.readText())

        val calls = AtomicInteger()
        // The first request gets 500 and later ones get 200 with "ok\n". The string download
        // succeeds on its second try after a pause of at least a second, and it reports one retry
        // through the hook.
        server.route("/flaky") {
            if (calls.incrementAndGet() == 1) it.sendResponseHeaders(500, -1)
            else it.sendResponseHeaders(200, 3).also { _ -> it.responseBody.write("ok\n".toByteArray()) }
        }
        val remoteLog = ArrayList<String>()
        val tools = UrlTools().apply { setHooks(object : UrlTools.Hooks { override fun debugRemoteHook(msg: String) { remoteLog.add(msg) } }) }
        val started = System.currentTimeMillis()
        assertEquals("ok\n", tools.downloadUrlToString("${server.base}/flaky", 3))
        assertTrue(System.currentTimeMillis() - started >= 1000)
        assertEquals(listOf("Download_string_needed_retries=1"), remoteLog)

        // A 404 raises an IOException whose message names the missing path.
        assertTrue(failure { UrlTools().downloadUrlToString("${server.base}/missing", 2) }!!.contains("missing"))
        // A try count of 0 returns an empty string, even for a path the server serves.
        assertEquals("", UrlTools().downloadUrlToString("${server.base}/a.txt", 0))
    }

    @Test
    fun aForbiddenPageAndAStoppedDownloadRaiseTheirOwnErrors() {
        server.serve("/secret", "text/plain", "no".toByteArray(), 403)
        // A 403 raises an IOException whose message is EXCEPTION_NO_PERMISSION.
        assertEquals(UrlTools.EXCEPTION_NO_PERMISSION, failure { UrlTools().downloadUrlToString("${server.base}/secret", 1) })

        val tools = UrlTools()
        // A length of 0 sends the body chunked. The handler flushes the first line and then calls
        // stop() on the same UrlTools instance, so the stop lands while the body is still being
        // read.
        server.route("/slow") {
            it.sendResponseHeaders(200, 0)
            it.responseBody.write("first\n".toByteArray())
            it.responseBody.flush()
            tools.stop()
            it.responseBody.write("second\n".toByteArray())
        }
        assertEquals(UrlTools.EXCEPTION_CANCELLED_BY_USER, failure { tools.downloadUrlToString("${server.base}/slow", emptyList(), "GET") })

        // A stopped download is not tried again.
        server.requests.clear()
        // The stop stays on the instance: a later file download with 3 tries fails as cancelled
        // after a single request.
        assertEquals(UrlTools.EXCEPTION_CANCELLED_BY_USER, failure { tools.downloadUrlToFile("${server.base}/slow", File.createTempFile("stopped", ".txt"), 3) })
        assertEquals(listOf("/slow"), server.requests)
    }

    @Test
    fun redirectsAreFollowedAndUrlsFoundInText() {
        server.route("/r1") { it.responseHeaders.add("Location", "${server.base}/r2"); it.sendResponseHeaders(302, -1) }
        server.route("/r2") { it.responseHeaders.add("Location", "end"); it.sendResponseHeaders(301, -1) }
        server.serve("/end", "text/plain", "end".toByteArray())
        // /r1 gives an absolute Location and /r2 a relative "end", which resolves against /r2 to
        // /end. A URL with no redirect comes back unchanged.
        assertEquals("${server.base}/end", UrlTools.getFinalRedirectedUrl("${server.base}/r1"))
        assertEquals("${server.base}/end", UrlTools.getFinalRedirectedUrl("${server.base}/end"))
        // Two pages that send each other on: the hops stop at 20.
        server.route("/ping") { it.responseHeaders.add("Location", "/pong"); it.sendResponseHeaders(302, -1) }
        server.route("/pong") { it.responseHeaders.add("Location", "/ping"); it.sendResponseHeaders(302, -1) }
        server.requests.clear()
        // It runs on another thread with a 20-second limit, so an endless loop would fail instead
        // of hanging. Requests alternate /ping, /pong, so the 20th goes to /pong. Its Location
        // /ping is then returned without being requested.
        val last = CompletableFuture.supplyAsync { UrlTools.getFinalRedirectedUrl("${server.base}/ping") }.get(20, TimeUnit.SECONDS)
        assertEquals("${server.base}/ping", last)
        assertEquals(20, server.requests.size)

        val text = "See https://www.zoo.example/a?b=1 and HTTP://kids.example/x but not zoo.example"
        // Only addresses with a scheme are found, in either letter case; the bare zoo.example is
        // not.
        assertEquals(listOf("https://www.zoo.example/a?b=1", "HTTP://kids.example/x"), UrlTools.extractUrls(text))
        assertEquals("https://www.zoo.example/a?b=1", UrlTools.extractFirstUrl(text))
        assertNull(UrlTools.extractFirstUrl("no address here"))
        assertEquals("zoo.example", UrlTools.getDomainName("https://www.zoo.example/a"))
        assertEquals("games.zoo.example", UrlTools.getDomainName("http://games.zoo.example:8080/"))
        assertEquals("", UrlTools.getDomainName("zoo.example"))
    }
}
