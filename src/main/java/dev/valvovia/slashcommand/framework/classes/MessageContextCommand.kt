package dev.valvovia.slashcommand.framework.classes

import net.dv8tion.jda.api.Permission
import net.dv8tion.jda.api.events.interaction.command.MessageContextInteractionEvent

/**
 * A command in the context menu of a message.
 */
abstract class MessageContextCommand {
    /**
     * Only a name: context commands take no description or options.
     */
    abstract val name: String
    open val disableDefaultPermissions: Boolean = false
    open val defaultPermissions: List<Permission> = emptyList()

    /** Returns the reasons that block this command for the event; an empty list lets it run. */
    open suspend fun check(event: MessageContextInteractionEvent): List<String> = emptyList()

    /**
     * Called only when check returns an empty list; an exception it throws becomes a
     * MessageContextCommandError.
     */
    abstract suspend fun execute(event: MessageContextInteractionEvent)
}
