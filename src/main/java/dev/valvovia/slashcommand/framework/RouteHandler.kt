package dev.valvovia.slashcommand.framework

import dev.valvovia.slashcommand.framework.annotations.RequiredAuth
import dev.valvovia.slashcommand.framework.interfaces.IRoute

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.plugins.BadRequestException
import io.ktor.server.plugins.ContentTransformationException
import io.ktor.server.plugins.NotFoundException
import io.ktor.server.request.httpMethod
import io.ktor.server.request.path
import io.ktor.server.response.respond

import java.lang.reflect.InvocationTargetException

import kotlin.reflect.KFunction
import kotlin.reflect.full.callSuspend

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Handles routing of incoming HTTP requests to appropriate route handler methods,
 * with optional authorization and standardized exception handling.
 *
 * @property annotation Optional [RequiredAuth] annotation indicating if and how to authorize the route.
 * @property function Reference to the route function being invoked.
 * @property controller The instance of the controller implementing the [IRoute] interface.
 */
class RouteHandler(
    private val annotation: RequiredAuth?,
    private val function: KFunction<*>,
    private val controller: IRoute,
) {
    /**
     * Executes the route function after performing optional authorization and exception handling.
     *
     * This method:
     * - Logs the request and response lifecycle.
     * - Applies authentication if a [RequiredAuth] annotation is present.
     * - Handles common exceptions and maps them to HTTP responses.
     */
    suspend fun handle(call: ApplicationCall) {
        val startTime = System.nanoTime()
        val path = call.request.path()
        val method = call.request.httpMethod.value

        RestApi.logger.info("Request received: $method $path")

        // Routes without RequiredAuth skip authorization entirely and go straight to the
        // controller.
        if (annotation != null) {
            val handler = RestApi.authHandlers
                .getAuthImplementation(annotation.auth)
            // A missing handler for the declared auth kind is treated as a server
            // misconfiguration, so the route is refused with 500 and never runs.
            if (handler == null) {
                call.response.status(HttpStatusCode.InternalServerError)
                call.respond(
                    buildJsonObject {
                        put("message", "Authorization handler not found")
                    },
                )
                // Durations come from nanoTime differences divided into milliseconds; for example
                // 2,500,000 ns logs as 2.50 ms.
                val durationMs = (System.nanoTime() - startTime) / 1_000_000.0
                RestApi.logger.info("Response sent: $method $path - ${HttpStatusCode.InternalServerError} (${"%.2f".format(durationMs)} ms)")
                return
            } else {
                try {
                    // The handler signals rejection only by throwing; a normal return lets the
                    // request through to the controller.
                    handler(call)
                } catch (e: Exception) {
                    // Every exception from the auth handler becomes 401 with its message echoed to
                    // the client, whatever its type.
                    call.response.status(HttpStatusCode.Unauthorized)
                    call.respond(
                        buildJsonObject {
                            put("message", "${e.message}")
                        },
                    )
                    val durationMs = (System.nanoTime() - startTime) / 1_000_000.0
                    RestApi.logger.info("Response sent: $method $path - ${HttpStatusCode.Unauthorized} (${"%.2f".format(durationMs)} ms)")
                    return
                }
            }
        }

        try {
            // The route function is invoked reflectively with the controller as receiver and the
            // call as its single argument, so its signature must match exactly.
            function.callSuspend(controller, call)
            val durationMs = (System.nanoTime() - startTime) / 1_000_000.0
            RestApi.logger.info("Request completed: $method $path (${"%.2f".format(durationMs)} ms)")
        } catch (thrown: Exception) {
            // Reflection wraps what the route function throws before it first suspends.
            val e = (thrown as? InvocationTargetException)?.targetException ?: thrown
            // ContentTransformationException gets a fixed message instead of its own; the others
            // pass e.message through, which may be null and then prints as "null".
            val (status, message) =
                when (e) {
                    is BadRequestException -> HttpStatusCode.BadRequest to (e.message)
                    is NotFoundException -> HttpStatusCode.NotFound to (e.message)
                    is ContentTransformationException -> HttpStatusCode.BadRequest to "Invalid request format"
                    is IllegalArgumentException -> HttpStatusCode.BadRequest to (e.message)
                    else -> HttpStatusCode.InternalServerError to (e.message ?: "Internal Server Error")
                }
            RestApi.logger.error("Exception in route handler: ${e.javaClass.simpleName}: $message", e)
            call.response.status(status)
            call.respond(
                buildJsonObject {
                    put("message", "$message")
                },
            )
            val durationMs = (System.nanoTime() - startTime) / 1_000_000.0
            RestApi.logger.info("Request failed: $method $path - $status (${"%.2f".format(durationMs)} ms)")
        }
    }
}
