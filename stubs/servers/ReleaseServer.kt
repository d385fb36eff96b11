// Stand-in for the app's release server, compiled with the tests. It knows one release (tag, notes,
// the APK file) and answers GET /releases/latest with it as JSON (tag_name, body, assets[0]: name,
// size, browser_download_url) and GET /download/<name> with the APK's bytes (404 when the file is
// missing). The run harness starts it on a loopback port (`release <tag> <apk file> <notes>`).
package com.mivaza.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

class ReleaseServer(private val tag: String, private val apk: File, private val notes: String) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val address get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/releases/latest") { ex ->
            val size = if (apk.isFile) apk.length() else 0L
            val json = """{"tag_name":${quote(tag)},"body":${quote(notes)},"assets":[{"name":${quote(apk.name)},""" +
                """"size":$size,"browser_download_url":${quote("/download/" + apk.name)}}]}"""
            send(ex, 200, json.toByteArray())
        }
        server.createContext("/download/") { ex ->
            if (apk.isFile && ex.requestURI.path == "/download/" + apk.name) send(ex, 200, apk.readBytes())
            else send(ex, 404, "not found".toByteArray())
        }
        server.start()
    }

    private fun send(ex: HttpExchange, code: Int, body: ByteArray) {
        ex.sendResponseHeaders(code, body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }

    private fun quote(s: String) = buildString {
        append('"')
        for (c in s) when {
            c == '"' || c == '\\' -> append('\\').append(c)
            c < ' ' -> append("\\u%04x".format(c.code))
            else -> append(c)
        }
        append('"')
    }

    override fun close() = server.stop(0)
}
