package dev.valvovia.slashcommand.framework.handlers

import dev.valvovia.slashcommand.framework.CustomClassLoader
import dev.valvovia.slashcommand.framework.annotations.Disabled
import dev.valvovia.slashcommand.framework.interfaces.IAuthorization
import io.github.classgraph.ClassGraph
import io.github.classgraph.ClassInfo
import io.github.classgraph.ScanResult
import io.ktor.server.application.ApplicationCall
import io.ktor.util.AttributeKey
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import kotlin.reflect.KClass

/**
 * Handles discovery and instantiation of all [IAuthorization] implementations in a given package.
 *
 * It uses ClassGraph to scan for classes implementing [IAuthorization], skipping any annotated with [Disabled].
 * These can be accessed with their [KClass].
 *
 * @param path The base package to scan for authorization implementations.
 */

class AuthorizationHandler(path: String) {
    private val logger: Logger = LoggerFactory.getLogger(AuthorizationHandler::class.java)
    /**
     * Keyed by each instance's runtime class, so a lookup must pass the exact implementation
     * class; a supertype or interface finds nothing.
     */
    private val authMap = mutableMapOf<KClass<out IAuthorization<*>>, IAuthorization<*>>()

    /**
     * Initializes the handler and loads all non-disabled [IAuthorization] implementations from the specified package.
     */

    init {
        // Any failure during the scan leaves the map empty, so every lookup then returns null.
        val authImplementations: List<IAuthorization<*>> = try {
            ClassGraph()
                .enableAllInfo()
                .acceptPackages(path)
                .scan()
                .use { scanResult: ScanResult ->
                    val classes = if (IAuthorization::class.java.isInterface) {
                        // For an interface, ClassGraph finds implementers, including indirect ones
                        // through subclasses.
                        scanResult.getClassesImplementing(IAuthorization::class.java)
                    } else {
                        scanResult.getSubclasses(IAuthorization::class.java)
                    }

                    classes
                        .filterNot { it.hasAnnotation(Disabled::class.java.name) }
                        .mapNotNull { classInfo: ClassInfo ->
                            val instance = try {
                                val loaded = classInfo.loadClass()
                                // Kotlin `object` declarations reuse their singleton. Other
                                // classes need a no-arg constructor; a class without one is logged
                                // and skipped.
                                loaded.kotlin.objectInstance
                                    ?: loaded.getDeclaredConstructor().newInstance()
                            } catch (e: Exception) {
                                CustomClassLoader.logger.error("Failed to load ${classInfo.simpleName}: ${e.message}")
                                e.printStackTrace()
                                null
                            }
                            instance as IAuthorization<*>?
                        }
                }
        } catch (e: Exception) {
            CustomClassLoader.logger.error("Error while scanning for classes: ${e.message}", e)
            emptyList()
        }

        // Map each IAuthorization instance by its KClass for easy lookup later
        authImplementations.forEach { auth -> authMap[auth::class] = auth }
    }

    /**
     * Returns the [IAuthorization] instance associated with the given [KClass].
     *
     * @param authClass The KClass of the authorization implementation.
     * @return The corresponding authorization instance, or null if not found.
     */

    fun getAuthImplementation(authClass: KClass<out IAuthorization<*>>): IAuthorization<*>? {
        // Returns null for disabled classes, for classes that failed to load, and for classes
        // outside the scanned package.
        return authMap[authClass]
    }

    /**
     * Retrieves a stored authorization result from the call's attributes using a specific [AttributeKey].
     *
     * @param key The [AttributeKey] for the desired authorization value.
     * @return The authorization object of type [T], or null if not found.
     */

    fun <T : Any> ApplicationCall.getAuthorization(key: AttributeKey<T>): T? {
        return attributes.getOrNull(key)
    }

    /**
     * Retrieves a stored authorization result from the call's attributes using a reified type.
     *
     * @param T The reified type of the expected authorization value.
     * @return The authorization object of type [T], or null if not found.
     */

    inline fun <reified T : Any> ApplicationCall.getAuthorization(): T? {
        // The key name is "Auth:" plus the simple class name, so it must match the name used when
        // the value was stored. Two types with the same simple name in different packages get the
        // same key name.
        val attributeKey = IAuthorization.createKey<T>("Auth:${T::class.simpleName ?: T::class.java.simpleName}")
        return attributes.getOrNull(attributeKey)
    }
}
