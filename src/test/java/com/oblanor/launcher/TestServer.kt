/*
 * A small HTTP server for tests. One catch-all context turns each exchange into a Req, records it,
 * runs the handler registered for its exact path, or returns a 404, and writes back the Resp.
 * Handlers can be set or replaced at any time from the test thread.
 */
package com.oblanor.launcher

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

/** A local HTTP server for tests: routes by path, records each request. */
class TestServer : AutoCloseable {
    data class Req(val method: String, val path: String, val query: String, val body: String, val auth: String?)
    /** [length] may promise more than [body], to cut a download off partway. */
    class Resp(val status: Int, val body: ByteArray, val length: Long = body.size.toLong())

    /**
     * Port 0 lets the system choose a free port, and url reads the port actually bound.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    /**
     * A concurrent map, because tests replace routes while handler threads read them.
     */
    private val routes = ConcurrentHashMap<String, (Req) -> Resp>()
    val requests = CopyOnWriteArrayList<Req>()
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { ex ->
            val req = Req(
                ex.requestMethod, ex.requestURI.path, ex.requestURI.rawQuery.orEmpty(),
                ex.requestBody.readBytes().decodeToString(), ex.requestHeaders.getFirst("Authorization"),
            )
            requests += req
            val resp = routes[req.path]?.invoke(req) ?: Resp(404, "{\"error\":\"not found\"}".toByteArray())
            // -1 tells HttpServer to send no body; otherwise the declared length is used, so a
            // length larger than the body leaves the response short.
            ex.sendResponseHeaders(resp.status, if (resp.body.isEmpty()) -1 else resp.length)
            ex.responseBody.use { it.write(resp.body) }
        }
        // A cached pool, so a handler blocked on a latch does not hold up other requests.
        server.executor = Executors.newCachedThreadPool()
        server.start()
    }

    fun on(path: String, handler: (Req) -> Resp) { routes[path] = handler }
    fun on(path: String, status: Int = 200, body: String) = on(path) { Resp(status, body.toByteArray()) }

    override fun close() = server.stop(0)
}
