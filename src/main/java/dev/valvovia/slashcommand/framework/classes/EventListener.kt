package dev.valvovia.slashcommand.framework.classes

import net.dv8tion.jda.api.events.GenericEvent

/**
 * A gateway event listener for events of exactly the class [T], run by
 * [dev.valvovia.slashcommand.framework.handlers.EventHandler]; a higher [priority] runs first.
 */
abstract class EventListener<T : GenericEvent> {
    /**
     * Default 0; in the example GreetGuild at 10 runs before CheckGuild at 1.
     */
    open val priority: Int = 0

    /** Returns whether [invoke] runs for the event. */
    open suspend fun preCondition(event: T): Boolean = true

    /**
     * Not called when preCondition returns false.
     */
    abstract suspend fun invoke(event: T)
}
