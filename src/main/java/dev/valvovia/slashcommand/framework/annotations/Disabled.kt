package dev.valvovia.slashcommand.framework.annotations

/**
 * Marks a command, listener, authorization or route class that the scanners must skip.
 */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class Disabled
