package dev.valvovia.slashcommand.framework.classes

import net.dv8tion.jda.api.Permission
import net.dv8tion.jda.api.events.interaction.command.UserContextInteractionEvent

/**
 * A command in the context menu of a user.
 */
abstract class UserContextCommand {
    /**
     * Only a name: context commands take no description or options.
     */
    abstract val name: String
    open val disableDefaultPermissions: Boolean = false
    open val defaultPermissions: List<Permission> = emptyList()

    /** Returns the reasons that block this command for the event; an empty list lets it run. */
    open suspend fun check(event: UserContextInteractionEvent): List<String> = emptyList()

    /**
     * Called only when check returns an empty list; an exception it throws becomes a
     * UserContextCommandError.
     */
    abstract suspend fun execute(event: UserContextInteractionEvent)
}
