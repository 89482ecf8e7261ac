package dev.valvovia.slashcommand.framework.interfaces

import io.ktor.server.application.ApplicationCall
import io.ktor.util.AttributeKey

import java.lang.reflect.ParameterizedType
import java.util.concurrent.ConcurrentHashMap

/**
 * Authorizes a REST call for routes annotated with
 * [dev.valvovia.slashcommand.framework.annotations.RequiredAuth].
 *
 * @param T The type of the value that a passed authorization yields.
 */
interface IAuthorization<T : Any> {
    /**
     * Checks the call and returns the authorized value; rejects it by throwing, whose message goes back with 401.
     */
    suspend fun authorize(call: ApplicationCall): T

    /**
     * Authorizes the call and stores the value under "Auth:" plus the simple name of [T],
     * where `AuthorizationHandler.getAuthorization` finds it.
     */
    suspend operator fun invoke(call: ApplicationCall) {
        // If authorize throws, nothing is stored on the call.
        val value = authorize(call)
        // T is read from this class's own IAuthorization<...> declaration, e.g. String for
        // ApiKeyAuth; if T is generic or declared through a superclass, the value's runtime class
        // is used.
        val type = javaClass.genericInterfaces
            .filterIsInstance<ParameterizedType>()
            .firstOrNull { it.rawType == IAuthorization::class.java }
            ?.actualTypeArguments?.get(0) as? Class<*> ?: value.javaClass
        // Uses the Kotlin simple name, e.g. "Auth:String" for java.lang.String, so the key matches
        // getAuthorization<String>().
        call.attributes.put(createKey("Auth:${type.kotlin.simpleName ?: type.simpleName}"), value)
    }

    companion object {
        /**
         * Shared by every implementation and call, so the store and the lookup get the same key
         * for one name.
         */
        private val keys = ConcurrentHashMap<String, AttributeKey<*>>()

        /**
         * Returns one and the same [AttributeKey] for one [name].
         */
        @Suppress("UNCHECKED_CAST")
        fun <T : Any> createKey(name: String): AttributeKey<T> =
            keys.getOrPut(name) { AttributeKey<Any>(name) } as AttributeKey<T>
    }
}
