// Stand-in for the model host (huggingface.co and the other model download sources), which these
// machines can't reach: a small HTTP file server on 127.0.0.1 that serves files by path, answers
// Range requests with 206 and sends redirects. routeHttpsHostsHere() points https URLs of the given
// hosts at it, so the download code keeps its URL constants, host checks and SHA-256 checks.
package com.pelvevio.soumari.modelhost

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.RandomAccessFile
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

class ModelHostServer : AutoCloseable {
    private val files = ConcurrentHashMap<String, File>()
    private val redirects = ConcurrentHashMap<String, String>()
    private val routedHosts = mutableListOf<String>()
    private val executor = Executors.newCachedThreadPool()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** Each request as "GET /path", with " Range: bytes=N-" added when it asked for a range. */
    val requests: MutableList<String> = CopyOnWriteArrayList()

    /** Pause after each 64 KiB of a response body, in ms; 0 sends at full speed. */
    @Volatile
    var pauseMsPerChunk = 0L

    val port: Int get() = server.address.port

    init {
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.executor = executor
        server.start()
    }

    /** Serves [file] at [path] (the URL path, without the query). */
    fun serve(path: String, file: File) {
        files[path] = file
    }

    /** Answers [path] with 302 and [location], which may be relative. */
    fun redirect(path: String, location: String) {
        redirects[path] = location
    }

    /**
     * Makes https URLs of [hosts] connect to this server over plain HTTP, path and query kept.
     * Java takes a URL stream handler factory once per JVM, so the first call installs one that
     * reads the routes from system properties; https URLs of other hosts keep the JVM's handler.
     */
    fun routeHttpsHostsHere(vararg hosts: String) {
        synchronized(ROUTE_PROPERTY) {
            if (System.getProperty(ROUTE_PROPERTY) == null) {
                // Made before the factory exists, so this URL holds the JVM's own https handler.
                val jvmHttps = URL("https://localhost/")
                URL.setURLStreamHandlerFactory { protocol -> if (protocol == "https") RoutingHandler(jvmHttps) else null }
                System.setProperty(ROUTE_PROPERTY, "installed")
            }
            for (host in hosts) System.setProperty("$ROUTE_PROPERTY.${host.lowercase()}", port.toString())
            routedHosts += hosts
        }
    }

    override fun close() {
        for (host in routedHosts) System.clearProperty("$ROUTE_PROPERTY.${host.lowercase()}")
        server.stop(0)
        executor.shutdownNow()
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val range = exchange.requestHeaders.getFirst("Range")
        requests += "${exchange.requestMethod} $path" + (range?.let { " Range: $it" } ?: "")
        val location = redirects[path]
        val file = files[path]
        if (location != null) {
            exchange.responseHeaders.add("Location", location)
            exchange.sendResponseHeaders(302, -1)
            return
        }
        if (file == null || !file.isFile) {
            exchange.sendResponseHeaders(404, -1)
            return
        }
        val length = file.length()
        val match = range?.let { Regex("bytes=(\\d+)-(\\d*)").matchEntire(it.trim()) }
        val start = match?.groupValues?.get(1)?.toLong() ?: 0L
        val end = match?.groupValues?.get(2)?.takeIf { it.isNotEmpty() }?.toLong()?.coerceAtMost(length - 1) ?: (length - 1)
        if (match != null && start > end) {
            exchange.responseHeaders.add("Content-Range", "bytes */$length")
            exchange.sendResponseHeaders(416, -1)
            return
        }
        if (match != null) {
            exchange.responseHeaders.add("Content-Range", "bytes $start-$end/$length")
            exchange.sendResponseHeaders(206, end - start + 1)
        } else {
            exchange.sendResponseHeaders(200, if (length == 0L) -1 else length)
        }
        RandomAccessFile(file, "r").use { input ->
            input.seek(start)
            val buffer = ByteArray(64 * 1024)
            var left = end - start + 1
            while (left > 0) {
                val read = input.read(buffer, 0, minOf(buffer.size.toLong(), left).toInt())
                if (read < 0) break
                exchange.responseBody.write(buffer, 0, read)
                exchange.responseBody.flush()
                left -= read
                if (pauseMsPerChunk > 0) Thread.sleep(pauseMsPerChunk)
            }
        }
    }

    private class RoutingHandler(private val jvmHttps: URL) : URLStreamHandler() {
        override fun openConnection(url: URL): URLConnection {
            val port = System.getProperty("$ROUTE_PROPERTY.${url.host.lowercase()}")
            return if (port != null) {
                URL("http", "127.0.0.1", port.toInt(), url.file).openConnection()
            } else {
                URL(jvmHttps, url.toExternalForm()).openConnection()
            }
        }
    }

    private companion object {
        const val ROUTE_PROPERTY = "soumari.modelhost.route"
    }
}
