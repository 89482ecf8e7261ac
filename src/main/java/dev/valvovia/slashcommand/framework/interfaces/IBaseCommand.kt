package dev.valvovia.slashcommand.framework.interfaces

import dev.valvovia.slashcommand.framework.classes.CommandOption

import net.dv8tion.jda.api.events.interaction.command.SlashCommandInteractionEvent

/**
 * A runnable slash command: a top-level [dev.valvovia.slashcommand.framework.classes.SlashCommand]
 * or a [dev.valvovia.slashcommand.framework.classes.SlashSubCommand].
 */
interface IBaseCommand {
    /**
     * name is also the key under which a parent stores a subcommand, so siblings need distinct
     * names.
     */
    val name: String
    val description: String
    /**
     * check runs before execute, and execute is skipped when check returns any reason.
     */
    val options: List<CommandOption>

    /**
     * Returns the reasons that block this command for the event; an empty list lets it run.
     */
    suspend fun check(event: SlashCommandInteractionEvent): List<String> = emptyList()

    /**
     * Runs the command for the event.
     */
    suspend fun execute(event: SlashCommandInteractionEvent)
}
