package dev.valvovia.slashcommand.framework.classes

import kotlin.reflect.KClass

/**
 * A subcommand group, attached at registration to the [SlashCommand] class named by [parent].
 */
abstract class SlashSubGroupCommand {
    abstract val name: String
    abstract val description: String
    /**
     * Groups attach only to top-level commands; a subcommand joins a group only when its parent is
     * exactly this group's class.
     */
    abstract val parent: KClass<out SlashCommand>

    /** The subcommands whose [SlashSubCommand.parent] is this class, by name; filled at registration. */
    val subcommands: MutableMap<String, SlashSubCommand> = mutableMapOf()
}
