package dev.valvovia.slashcommand.framework.handlers

import dev.valvovia.slashcommand.framework.CustomClassLoader
import dev.valvovia.slashcommand.framework.annotations.Disabled
import dev.valvovia.slashcommand.framework.classes.EventListener
import io.github.classgraph.ClassGraph
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import net.dv8tion.jda.api.events.GenericEvent
import net.dv8tion.jda.api.hooks.ListenerAdapter
import org.slf4j.LoggerFactory
import java.lang.reflect.ParameterizedType
import kotlin.reflect.KClass

/**
 * Handles dispatching of JDA events to registered [EventListener] implementations.
 *
 * This class acts as a central event handler for the bot, scanning for listeners at runtime,
 * associating them with event types, and invoking them asynchronously in a coroutine context.
 *
 * @property coroutineScope The coroutine scope used for asynchronous event processing.
 */

class EventHandler(
    private val coroutineScope: CoroutineScope
) : ListenerAdapter() {

    /** Logger for logging errors and diagnostics */
    private val logger = LoggerFactory.getLogger(javaClass)

    /** Stores registered listeners mapped by their event type */
    private val handlers: MutableMap<KClass<out GenericEvent>, MutableList<EventListener<GenericEvent>>> =
        mutableMapOf()

    /** Internal event queue for asynchronous processing */
    private val eventQueue = Channel<Pair<GenericEvent, EventListener<GenericEvent>>>(Channel.UNLIMITED)

    init {
        // Launch coroutine to process events from the internal queue
        coroutineScope.launch {
            // There is a single consumer, so listeners run one at a time and a slow listener
            // delays every queued event. The loop ends once the channel is closed and empty.
            for ((event, listener) in eventQueue) {
                try {
                    if (listener.preCondition(event)) {
                        listener.invoke(event)
                    }
                } catch (e: Exception) {
                    logger.error("Error processing event ${event::class.simpleName} with listener ${listener.javaClass.simpleName}", e)
                }
            }
        }
    }

    /**
     * Loads all non-disabled event listeners from the specified package.
     *
     * Listeners are instantiated using reflection and grouped by the event type they handle.
     * Listeners for the same event are sorted in descending priority order.
     *
     * @param classPath The package path to scan for event listener implementations.
     */

    fun load(classPath: String) {
        val eventListeners: List<EventListener<GenericEvent>> = try {
            ClassGraph()
                .enableAllInfo()
                .acceptPackages(classPath)
                .scan()
                .use { scanResult ->
                    val classes = if (EventListener::class.java.isInterface) {
                        scanResult.getClassesImplementing(EventListener::class.java)
                    } else {
                        scanResult.getSubclasses(EventListener::class.java)
                    }

                    classes
                        .filterNot { it.hasAnnotation(Disabled::class.java.name) }
                        .mapNotNull { classInfo ->
                            val instance = try {
                                val loaded = classInfo.loadClass()
                                loaded.kotlin.objectInstance
                                    ?: loaded.getDeclaredConstructor().newInstance()
                            } catch (e: Exception) {
                                CustomClassLoader.logger.error("Failed to load ${classInfo.simpleName}: ${e.message}")
                                e.printStackTrace()
                                null
                            }
                            @Suppress("UNCHECKED_CAST")
                            (instance as EventListener<GenericEvent>?)
                        }
                }
        } catch (e: Exception) {
            CustomClassLoader.logger.error("Error while scanning for classes: ${e.message}", e)
            emptyList()
        }

        // Group listeners by their event type
        eventListeners.forEach { handler ->
            val eventType = findEventType(handler.javaClass)
            if (eventType != null) {
                // Calling load again adds to the existing lists. Loading the same package twice
                // registers duplicate listeners.
                handlers.getOrPut(eventType) { mutableListOf() }.add(handler)
            } else {
                logger.error("Warning: Could not determine event type for ${handler.javaClass.simpleName}")
            }
        }

        // Sort listeners by priority in descending order
        handlers.values.forEach { listenerList ->
            listenerList.sortByDescending { it.priority }
        }
    }

    /**
     * Attempts to determine the event type handled by a given listener class.
     *
     * This is done by inspecting its generic superclass type parameters.
     *
     * @param clazz The class to introspect.
     * @return The Kotlin class representing the event type, or null if undetermined.
     */

    private fun findEventType(clazz: Class<*>): KClass<out GenericEvent>? {
        var currentClass: Class<*>? = clazz

        // The walk stops at EventListener itself, because its own type parameter carries no
        // concrete event.
        while (currentClass != null && currentClass != EventListener::class.java) {
            val superClass = currentClass.genericSuperclass
            if (superClass is ParameterizedType) {
                // Only the first type argument of the nearest parameterized superclass counts. A
                // type variable there is not a Class, so the walk goes on up and may return null.
                val typeArg = superClass.actualTypeArguments[0]
                if (typeArg is Class<*> && GenericEvent::class.java.isAssignableFrom(typeArg)) {
                    @Suppress("UNCHECKED_CAST")
                    return (typeArg as Class<out GenericEvent>).kotlin
                }
            }
            currentClass = currentClass.superclass
        }
        return null
    }

    /**
     * Central JDA event receiver that enqueues matching events for asynchronous dispatch.
     *
     * @param event The JDA event received.
     */

    override fun onGenericEvent(event: GenericEvent) {
        // Matches on the event's exact runtime class only. A listener typed to a supertype such as
        // GenericEvent is never called for its subclasses.
        val eventListeners = handlers[event::class]
        if (eventListeners != null) {
            for (listener in eventListeners) {
                // Queued in their sorted order (the channel is unlimited), so the single consumer
                // runs them by descending priority.
                eventQueue.trySend(Pair(event, listener))
            }
        }
    }

    /**
     * Shuts down the event channel, halting further event processing.
     */

    fun shutdown() {
        // After close, onGenericEvent queues nothing more. Items already queued are still processed.
        eventQueue.close()
    }
}
