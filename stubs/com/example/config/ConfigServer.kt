// Stand-in for the remote config server https://config.example/ (ym_bz.json, ym_skgj.json): serves
// files on 127.0.0.1 with the JDK's HTTP server and maps the config.example host to it inside this
// JVM, so MainActivity's URL stays as it is. Used by the start command and the tests.
package com.example.config

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.util.concurrent.ConcurrentHashMap

object ConfigServer {
    const val HOST = "config.example"
    private const val PORT_PROPERTY = "config.example.port"

    /** Path ("/ym_bz.json") to the bytes served there; anything else answers 404. */
    val files = ConcurrentHashMap<String, ByteArray>()
    private var server: HttpServer? = null

    val port: Int get() = server!!.address.port

    /** Starts serving (every file of [dir], when given) and maps config.example here. */
    fun start(dir: File? = null): Int {
        dir?.listFiles()?.forEach { files["/" + it.name] = it.readBytes() }
        if (server == null) {
            val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
            s.createContext("/") { exchange ->
                val body = files[exchange.requestURI.path]
                if (body == null) {
                    exchange.sendResponseHeaders(404, -1)
                } else {
                    exchange.sendResponseHeaders(200, body.size.toLong())
                    exchange.responseBody.use { it.write(body) }
                }
                exchange.close()
            }
            s.start()
            server = s
        }
        System.setProperty(PORT_PROPERTY, port.toString())
        mapHost()
        return port
    }

    fun url(path: String) = "http://127.0.0.1:$port$path"

    private fun mapHost() {
        if (System.getProperty("$PORT_PROPERTY.mapped") != null) return
        // Made before the factory is set, so it keeps the JDK's own https handler for other hosts.
        val plainHttps = URL("https://$HOST/")
        try {
            URL.setURLStreamHandlerFactory { protocol ->
                if (protocol != "https") null else object : URLStreamHandler() {
                    override fun openConnection(u: URL): URLConnection {
                        if (u.host != HOST) return URL(plainHttps, u.toExternalForm()).openConnection()
                        val port = System.getProperty(PORT_PROPERTY) ?: throw IOException("$HOST is not served")
                        // Requests for config.example go out as plain HTTP to the loopback port,
                        // so no TLS or certificate check takes place, unlike at the https address
                        // they name.
                        return URL("http", "127.0.0.1", port.toInt(), u.file).openConnection()
                    }
                }
            }
        } catch (e: Error) {
            // another class loader of this JVM installed the mapping already; it reads the same property
        }
        System.setProperty("$PORT_PROPERTY.mapped", "true")
    }
}
