package dev.valvovia.slashcommand.framework.annotations

/**
 * Mounts the annotated function of an [dev.valvovia.slashcommand.framework.interfaces.IRoute]
 * under the HTTP [method] (e.g. "GET") and [path].
 */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class Route(val method: String, val path: String)
