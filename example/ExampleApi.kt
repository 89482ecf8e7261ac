/*
 * Example REST controller and authorization, both picked up from this package when RestApi.start
 * runs. ApiKeyAuth checks a shared key and returns the caller's name. ExampleRoutes answers three
 * GET paths, and /me reads the value that ApiKeyAuth stored on the call.
 */
package dev.valvovia.example

import dev.valvovia.slashcommand.framework.RestApi
import dev.valvovia.slashcommand.framework.annotations.RequiredAuth
import dev.valvovia.slashcommand.framework.annotations.Route
import dev.valvovia.slashcommand.framework.interfaces.IAuthorization
import dev.valvovia.slashcommand.framework.interfaces.IRoute

import io.ktor.server.application.ApplicationCall
import io.ktor.server.plugins.BadRequestException
import io.ktor.server.request.header
import io.ktor.server.response.respondText

/** Passes a call whose X-Api-Key header is the API_KEY setting; the value is the X-User header. */
class ApiKeyAuth : IAuthorization<String> {
    /**
     * Both throws reject the call. If API_KEY is unset, every /me call is rejected, whatever
     * header the caller sends.
     */
    override suspend fun authorize(call: ApplicationCall): String {
        val key = System.getenv("API_KEY") ?: throw IllegalStateException("No API key is set")
        if (call.request.header("X-Api-Key") != key) throw IllegalArgumentException("Wrong or missing API key")
        // A caller with the right key but no X-User header is named "anonymous".
        return call.request.header("X-User") ?: "anonymous"
    }
}

class ExampleRoutes : IRoute {
    @Route("GET", "/hello")
    suspend fun hello(call: ApplicationCall) = call.respondText("Hello, ${call.request.queryParameters["name"] ?: "world"}")

    /** 400 without n or with a non-number, 500 on overflow. */
    @Route("GET", "/square")
    suspend fun square(call: ApplicationCall) {
        val n = call.request.queryParameters["n"] ?: throw BadRequestException("n is missing")
        // For example, n = 46341 squares to 2147488281. That is above Int.MAX_VALUE (2147483647),
        // so multiplyExact throws instead of wrapping.
        call.respondText(Math.multiplyExact(n.toInt(), n.toInt()).toString())
    }

    @RequiredAuth(ApiKeyAuth::class)
    @Route("GET", "/me")
    suspend fun me(call: ApplicationCall) = with(RestApi.authHandlers) {
        // The with block makes RestApi.authHandlers the receiver, so getAuthorization resolves.
        // String matches ApiKeyAuth's type argument, under which its invoke stored the value.
        call.respondText("You are ${call.getAuthorization<String>()}")
    }
}
