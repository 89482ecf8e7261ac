package dev.valvovia.slashcommand.framework

import dev.valvovia.slashcommand.framework.annotations.RequiredAuth
import dev.valvovia.slashcommand.framework.annotations.Route
import dev.valvovia.slashcommand.framework.handlers.AuthorizationHandler
import dev.valvovia.slashcommand.framework.interfaces.IRoute

import io.ktor.http.HttpMethod
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.install
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.routing.route
import io.ktor.server.routing.routing

import kotlin.reflect.full.declaredMemberFunctions
import kotlin.reflect.full.findAnnotation

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * The REST API: a Ktor server on Netty that mounts every [Route] function of the [IRoute]
 * controllers in a package, authorized by the [dev.valvovia.slashcommand.framework.interfaces.IAuthorization]
 * implementations of the same package.
 */
object RestApi {
    val logger: Logger = LoggerFactory.getLogger(RestApi::class.java)

    /** The authorization implementations of the package given to [start]. */
    lateinit var authHandlers: AuthorizationHandler

    /**
     * Loads the controllers and authorizations of [packagePath] and starts the server on [port].
     *
     * @param wait Whether to block the caller until the server stops.
     * @return The started server, to stop it.
     */
    fun start(port: Int, packagePath: String, wait: Boolean = false): EmbeddedServer<*, *> {
        // Set before the server starts, so a route using with(RestApi.authHandlers) finds it set;
        // reading it before start throws.
        authHandlers = AuthorizationHandler(packagePath)
        val controllers = CustomClassLoader.loadClasses<IRoute>(packagePath)

        return embeddedServer(Netty, port = port) {
            install(ContentNegotiation) { json() }
            routing {
                for (controller in controllers) {
                    // Only functions declared in the controller's own class are scanned, so
                    // inherited Route functions are not mounted.
                    for (function in controller::class.declaredMemberFunctions) {
                        val route = function.findAnnotation<Route>() ?: continue
                        // One handler per function, built at mount time; the RequiredAuth is null
                        // when the function has none.
                        val handler = RouteHandler(function.findAnnotation<RequiredAuth>(), function, controller)
                        // Upper-casing makes "get" and "GET" mount the same method.
                        val method = HttpMethod.parse(route.method.uppercase())
                        route(route.path, method) {
                            handle { handler.handle(call) }
                        }
                        logger.info("Route mounted: ${method.value} ${route.path}")
                    }
                }
            }
        }.start(wait)
    }
}
