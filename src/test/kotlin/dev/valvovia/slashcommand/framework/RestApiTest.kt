/*
 * Starts RestApi once, on a free loopback port, with the testbot package's routes. The tests then
 * check over real HTTP the status and body for plain routes and for exceptions thrown by routes.
 * They also cover RequiredAuth routes whose authorization passes, fails or has no enabled handler.
 */
package dev.valvovia.slashcommand.framework

import dev.valvovia.slashcommand.testbot.heard

import io.ktor.server.engine.EmbeddedServer

import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse

import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

class RestApiTest {
    companion object {
        /**
         * Binding port 0 and then closing the socket yields a free port number for the server to
         * take.
         */
        private val port = ServerSocket(0).use { it.localPort }
        private lateinit var server: EmbeddedServer<*, *>

        @BeforeAll @JvmStatic
        fun start() { server = RestApi.start(port, "dev.valvovia.slashcommand.testbot") }

        @AfterAll @JvmStatic
        fun stop() = server.stop(0, 0)
    }

    /** Status and body of a GET to [path]. */
    private fun get(path: String, vararg headers: String): Pair<Int, String> {
        val request = HttpRequest.newBuilder(URI("http://127.0.0.1:$port$path"))
        // Headers come as alternating names and values, e.g. "X-Token", "open".
        if (headers.isNotEmpty()) request.headers(*headers)
        val response = HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString())
        return response.statusCode() to response.body()
    }

    @Test
    fun `routes answer, and a route behind RequiredAuth reads the authorized value`() {
        assertEquals(200 to "ok", get("/ok"))
        assertEquals(200 to "hi alice", get("/secret", "X-Token", "open", "X-User", "alice"))
    }

    @Test
    fun `exceptions from a route map to 400, 404 or 500 with their message`() {
        assertEquals(400 to """{"message":"bad input"}""", get("/bad"))
        assertEquals(404 to """{"message":"no such thing"}""", get("/missing"))
        assertEquals(400 to """{"message":"not allowed"}""", get("/illegal"))
        // IllegalArgumentException maps to 400 like BadRequestException, while
        // IllegalStateException falls through to 500.
        assertEquals(500 to """{"message":"crashed"}""", get("/crash"))
    }

    @Test
    fun `a rejected authorization gives 401 without running the route, and a missing handler 500`() {
        // heard is shared with the other tests, so it is cleared before checking that no route
        // ran.
        heard.clear()
        assertEquals(401 to """{"message":"Bad token"}""", get("/secret", "X-Token", "wrong", "X-User", "eve"))
        assertEquals(500 to """{"message":"Authorization handler not found"}""", get("/orphan"))
        // An empty list shows that secret never reached its "secret ran" line.
        assertEquals(emptyList<String>(), heard)
    }
}
