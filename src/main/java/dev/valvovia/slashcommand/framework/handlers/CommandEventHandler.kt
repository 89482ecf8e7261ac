/*
 * Discovers command event listeners on the classpath and broadcasts framework command events to
 * them. load scans the given packages with ClassGraph, turns each listener class into an instance
 * and appends it to a shared list. emitEvent picks the listener method that matches the event's
 * concrete type and calls it on every registered listener in the order they were added.
 * Constructing a handler publishes it through the companion's instance, so other code can reach it
 * without holding a reference.
 */
package dev.valvovia.slashcommand.framework.handlers

import dev.valvovia.slashcommand.framework.CustomClassLoader
import dev.valvovia.slashcommand.framework.annotations.Disabled
import dev.valvovia.slashcommand.framework.classes.CommandEvent
import dev.valvovia.slashcommand.framework.classes.MessageContextCommandBlocked
import dev.valvovia.slashcommand.framework.classes.MessageContextCommandError
import dev.valvovia.slashcommand.framework.classes.MessageContextCommandExecuted
import dev.valvovia.slashcommand.framework.classes.MessageContextCommandLoaded
import dev.valvovia.slashcommand.framework.classes.SlashCommandBlocked
import dev.valvovia.slashcommand.framework.classes.SlashCommandError
import dev.valvovia.slashcommand.framework.classes.SlashCommandExecuted
import dev.valvovia.slashcommand.framework.classes.SlashCommandLoaded
import dev.valvovia.slashcommand.framework.classes.UserContextCommandBlocked
import dev.valvovia.slashcommand.framework.classes.UserContextCommandError
import dev.valvovia.slashcommand.framework.classes.UserContextCommandExecuted
import dev.valvovia.slashcommand.framework.classes.UserContextCommandLoaded
import dev.valvovia.slashcommand.framework.interfaces.ICommandEventListener

import io.github.classgraph.ClassGraph

import net.dv8tion.jda.api.interactions.commands.SlashCommandInteraction
import net.dv8tion.jda.api.interactions.commands.context.MessageContextInteraction
import net.dv8tion.jda.api.interactions.commands.context.UserContextInteraction

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Only one handler is reachable through instance at a time: each new construction replaces the
 * previous one there.
 */
class CommandEventHandler {
    private val logger: Logger = LoggerFactory.getLogger(javaClass)
    /**
     * Listeners are kept in registration order and are never removed; duplicates are allowed, so
     * each copy gets every event.
     */
    private val registeredCommandEventListeners = mutableListOf<ICommandEventListener>()

    /**
     * Runs at construction, so instance points at the most recently created handler.
     */
    init {
        instance = this
    }

    /**
     * Can be called more than once; each call adds to the existing listeners rather than replacing
     * them.
     */
    fun load(classPath: String) {
        val classes = try {
            // use closes the scan result once the listener instances have been built from it.
            ClassGraph().enableAllInfo()
                .acceptPackages(classPath)
                .scan().use { scanResult ->
                    val classes = if (ICommandEventListener::class.java.isInterface) {
                        // ClassGraph needs getClassesImplementing for an interface and
                        // getSubclasses for a class, so the lookup is chosen by
                        // ICommandEventListener's kind.
                        scanResult.getClassesImplementing(ICommandEventListener::class.java)
                    } else {
                        scanResult.getSubclasses(ICommandEventListener::class.java)
                    }
                    // Classes are matched against Disabled by annotation name, so a class marked
                    // Disabled is skipped before it is loaded or instantiated.
                    classes.filterNot { it.hasAnnotation(Disabled::class.java.name) }
                        .mapNotNull {
                            (try {
                                // A class that is not a Kotlin object needs a no-argument
                                // constructor; otherwise newInstance throws and the catch below
                                // handles it.
                                val clazz = it.loadClass()
                                // Kotlin objects are reused instead of being constructed again
                                clazz.kotlin.objectInstance ?: clazz.getDeclaredConstructor().newInstance()
                            } catch (e: Exception) {
                                CustomClassLoader.logger.error("Failed to load ${it.simpleName}: ${e.message}")
                                e.printStackTrace()
                                // Returning null lets mapNotNull drop only this class, so one
                                // broken listener does not stop the others from loading.
                                null
                            }) as ICommandEventListener?
                        }
                }
        } catch (e: Exception) {
            // A scan failure, or an exception escaping the per-class handling, discards every
            // listener from this call, not just the failing one.
            CustomClassLoader.logger.error("Error while scanning for classes: ${e.message}", e)
            emptyList<ICommandEventListener>()
        }
        // With an empty result, nothing is added and earlier registrations stay as they were.
        registeredCommandEventListeners.addAll(classes)
    }

    /**
     * Event types not matched below are ignored. A listener that throws ends the dispatch, and the
     * listeners after it never see the event.
     */
    suspend fun emitEvent(event: CommandEvent) {
        when (event) {
            is SlashCommandExecuted -> {
                for (listener in registeredCommandEventListeners) {
                    // The cast assumes the event carries a SlashCommandInteraction; a different
                    // interaction type throws ClassCastException before any listener is called.
                    listener.slashCommandExecuted(event.event as SlashCommandInteraction)
                }
            }

            is SlashCommandBlocked -> {
                for (listener in registeredCommandEventListeners) {
                    listener.slashCommandBlocked(event.event as SlashCommandInteraction, event.reasons)
                }
            }

            is SlashCommandLoaded -> {
                for (listener in registeredCommandEventListeners) {
                    // Loaded events carry the command definition rather than an interaction, so
                    // nothing is cast.
                    listener.slashCommandLoaded(event.cmd)
                }
            }

            is SlashCommandError -> {
                for (listener in registeredCommandEventListeners) {
                    listener.slashCommandError(event.event as SlashCommandInteraction, event.error)
                }
            }

            is UserContextCommandExecuted -> {
                for (listener in registeredCommandEventListeners) {
                    listener.userContextCommandExecuted(event.event as UserContextInteraction)
                }
            }

            is UserContextCommandBlocked -> {
                for (listener in registeredCommandEventListeners) {
                    listener.userContextCommandBlocked(event.event as UserContextInteraction, event.reasons)
                }
            }

            is UserContextCommandLoaded -> {
                for (listener in registeredCommandEventListeners) {
                    listener.userContextCommandLoaded(event.cmd)
                }
            }

            is UserContextCommandError -> {
                for (listener in registeredCommandEventListeners) {
                    listener.userContextCommandError(event.event as UserContextInteraction, event.error)
                }
            }

            is MessageContextCommandExecuted -> {
                for (listener in registeredCommandEventListeners) {
                    listener.messageContextCommandExecuted(event.event as MessageContextInteraction)
                }
            }

            is MessageContextCommandBlocked -> {
                for (listener in registeredCommandEventListeners) {
                    listener.messageContextCommandBlocked(event.event as MessageContextInteraction, event.reasons)
                }
            }

            is MessageContextCommandLoaded -> {
                for (listener in registeredCommandEventListeners) {
                    listener.messageContextCommandLoaded(event.cmd)
                }
            }

            is MessageContextCommandError -> {
                for (listener in registeredCommandEventListeners) {
                    listener.messageContextCommandError(event.event as MessageContextInteraction, event.error)
                }
            }
        }
    }

    companion object {
        /**
         * Reading this before any handler has been constructed throws
         * UninitializedPropertyAccessException.
         */
        lateinit var instance: CommandEventHandler
    }
}
