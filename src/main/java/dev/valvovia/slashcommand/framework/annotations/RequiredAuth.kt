package dev.valvovia.slashcommand.framework.annotations

import dev.valvovia.slashcommand.framework.interfaces.IAuthorization

import kotlin.reflect.KClass

/**
 * Requires the [IAuthorization] implementation [auth] to pass before the annotated route function runs.
 */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class RequiredAuth(val auth: KClass<out IAuthorization<*>>)
