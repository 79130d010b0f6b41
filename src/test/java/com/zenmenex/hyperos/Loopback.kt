package com.zenmenex.hyperos

import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler

/**
 * Sends every https request of the app to http://127.0.0.1:PORT + the URL's path, so that the
 * app's own URLs reach the stand-ins (the start) or a test's own server. The handler is installed
 * once per JVM and reads the port from a system property, so each test can point it anew.
 */
object Loopback {
    fun redirectTo(port: Int) {
        System.setProperty("loopback.port", port.toString())
        if (System.getProperty("loopback.installed") != null) return
        System.setProperty("loopback.installed", "true")
        URL.setURLStreamHandlerFactory { protocol ->
            if (protocol != "https") null else object : URLStreamHandler() {
                override fun openConnection(u: URL): URLConnection =
                    URL("http", "127.0.0.1", System.getProperty("loopback.port").toInt(), u.file).openConnection()
            }
        }
    }
}
