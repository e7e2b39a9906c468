/*
 * Stand-in for the outside web servers the app talks to: the club's public pages, the update
 * manifest (version.json) and the WebDAV photo share. A small local HTTP server (the JDK's) on
 * 127.0.0.1: GET serves the files of siteDir (a folder answers with its index.html, a file without
 * extension is HTML); PUT under uploadPath stores the body in uploadDir, and GET under publicPath
 * serves those files back under the same name. Port 0 takes a free port; baseUrl tells it.
 */
package de.ixlaria.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.file.Files

class StandInServer(
    val siteDir: File,
    val uploadDir: File = Files.createTempDirectory("standin-uploads").toFile(),
    val uploadPath: String = "/dav/upload/",
    val publicPath: String = "/dav/public/",
    port: Int = 0,
) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { ex -> try { handle(ex) } finally { ex.close() } }
    }

    fun start() = apply { server.start() }
    fun stop() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        val path = URLDecoder.decode(ex.requestURI.rawPath, "UTF-8")
        if (path.split('/').any { it == ".." }) return ex.send(400)
        when (ex.requestMethod) {
            "PUT" -> if (path.startsWith(uploadPath) && path.length > uploadPath.length && '/' !in path.substring(uploadPath.length)) {
                uploadDir.mkdirs()
                ex.requestBody.use { body -> File(uploadDir, path.removePrefix(uploadPath)).outputStream().use { body.copyTo(it) } }
                ex.send(201)
            } else ex.send(405)
            "GET", "HEAD" -> {
                var f = if (path.startsWith(publicPath)) File(uploadDir, path.removePrefix(publicPath)) else File(siteDir, path)
                if (f.isDirectory) f = File(f, "index.html")
                if (!f.isFile) return ex.send(404)
                ex.responseHeaders.add("Content-Type", type(f.name))
                if (ex.requestMethod == "HEAD") return ex.sendResponseHeaders(200, -1)
                ex.sendResponseHeaders(200, f.length())
                f.inputStream().use { it.copyTo(ex.responseBody) }
            }
            else -> ex.send(405)
        }
    }

    private fun HttpExchange.send(code: Int) = sendResponseHeaders(code, -1)

    private fun type(name: String) = when (name.substringAfterLast('.', "").lowercase()) {
        "", "html", "htm" -> "text/html; charset=utf-8"
        "json" -> "application/json"
        "jpg", "jpeg" -> "image/jpeg"
        "png" -> "image/png"
        "apk" -> "application/vnd.android.package-archive"
        else -> "application/octet-stream"
    }
}

