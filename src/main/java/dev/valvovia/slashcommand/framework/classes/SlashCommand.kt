package dev.valvovia.slashcommand.framework.classes

import dev.valvovia.slashcommand.framework.interfaces.IBaseCommand

import net.dv8tion.jda.api.Permission

/**
 * A top-level slash command; extend it with a no-argument constructor in the package handed to
 * [dev.valvovia.slashcommand.framework.handlers.CommandHandler.load].
 */
abstract class SlashCommand : IBaseCommand {
    /**
     * subCommands and groupCommands start empty and are filled by registerSlashCommand keyed by
     * child name; a second child with the same name replaces the first.
     */
    override val options: List<CommandOption> = emptyList()
    open val nsfw: Boolean = false
    open val disableDefaultPermissions: Boolean = false
    open val defaultPermissions: List<Permission> = emptyList()

    /** The subcommands whose [SlashSubCommand.parent] is this class, by name; filled at registration. */
    val subCommands: MutableMap<String, SlashSubCommand> = mutableMapOf()

    /** The groups whose [SlashSubGroupCommand.parent] is this class, by name; filled at registration. */
    val groupCommands: MutableMap<String, SlashSubGroupCommand> = mutableMapOf()
}
