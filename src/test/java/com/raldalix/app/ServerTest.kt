/*
 * Base for the app's Robolectric tests. Before each test it starts the mock server on a free port,
 * sets a default system-info answer naming the server itself as its LAN address, and saves that
 * address in SessionStore, so the app talks only to this server. Tests swap answers with route,
 * read what the app sent with requestTo and bodyOf, and wait on background work with waitFor.
 */
package com.raldalix.app

import android.os.Looper
import com.google.gson.JsonParser
import com.raldalix.app.data.SessionStore
import java.net.InetAddress
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Runs each test against a MockWebServer on 127.0.0.1 that answers "METHOD /path" routes. */
@RunWith(RobolectricTestRunner::class)
abstract class ServerTest {
    val server = MockWebServer()
    val routes = HashMap<String, MockResponse>()
    val app get() = RuntimeEnvironment.getApplication()
    val store by lazy { SessionStore(app) }
    val url by lazy { server.url("/").toString().trimEnd('/') }

    @Before
    fun startServer() {
        // This runs on the server's threads while tests change routes, hence the lock. Keys look
        // like "GET /api/system/info", and the path includes any query string. A missing key gets
        // a 404.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                synchronized(routes) { routes["${request.method} ${request.path}"] } ?: MockResponse().setResponseCode(404)
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        route("GET /api/system/info", """{"primaryLanUrl":"$url","lanUrls":["$url"]}""")
        store.serverUrl = url
    }

    @After
    fun stopServer() = server.shutdown()

    fun route(key: String, body: String, code: Int = 200) =
        synchronized(routes) { routes[key] = MockResponse().setResponseCode(code).setBody(body) }

    /** The next request to [path], skipping others, while the main looper runs. */
    fun requestTo(path: String): RecordedRequest {
        var found: RecordedRequest? = null
        // Polls with a 10 ms timeout. Each request taken for another path is discarded for good.
        waitFor { server.takeRequest(10, TimeUnit.MILLISECONDS)?.takeIf { it.path == path }?.also { found = it } != null }
        return found!!
    }

    /** The JSON body of the next request to [path]. */
    fun bodyOf(path: String) = JsonParser.parseString(requestTo(path).body.readUtf8()).asJsonObject

    /** Idles the main looper until [done] holds, while IO work runs. */
    fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}
