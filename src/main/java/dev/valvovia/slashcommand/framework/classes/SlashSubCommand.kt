package dev.valvovia.slashcommand.framework.classes

import dev.valvovia.slashcommand.framework.interfaces.IBaseCommand

import kotlin.reflect.KClass

/**
 * A subcommand, attached at registration to the [SlashCommand] or [SlashSubGroupCommand] class named by [parent].
 */
abstract class SlashSubCommand : IBaseCommand {
    /**
     * Must be a SlashCommand or SlashSubGroupCommand class, matched exactly; a parent of any other
     * class attaches to nothing.
     */
    abstract val parent: KClass<*>
    override val options: List<CommandOption> = emptyList()
}
