package com.zenmenex.hyperos

import android.os.Looper
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.robolectric.Shadows.shadowOf

/**
 * A test's own server on 127.0.0.1, reached by the app's https URLs through Loopback: each path
 * answers the code and body that the test sets (404 when unset); received bodies are kept.
 */
class Backend {
    val answers = HashMap<String, Pair<Int, String>>()
    val received = ArrayList<String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    init {
        server.createContext("/") { ex ->
            synchronized(received) { received += ex.requestBody.readBytes().toString(Charsets.UTF_8) }
            val (code, body) = answers[ex.requestURI.path] ?: (404 to "")
            val bytes = body.toByteArray()
            ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
        Loopback.redirectTo(server.address.port)
    }

    /** Stops the server, so that the app's next request finds no connection. */
    fun stop() = server.stop(0)
}

/** Runs the main looper until the background work's result has reached the screen. */
fun waitFor(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}
