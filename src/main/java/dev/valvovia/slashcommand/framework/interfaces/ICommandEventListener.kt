/*
 * Callbacks through which user code hears of command events, one for each event class in
 * CommandEvent. They come as Executed, Blocked, Loaded and Error for slash, user-context and
 * message-context commands. Implementers override only what they need, as CommandLog does with the
 * four slash callbacks.
 */
package dev.valvovia.slashcommand.framework.interfaces

import net.dv8tion.jda.api.interactions.commands.SlashCommandInteraction
import net.dv8tion.jda.api.interactions.commands.build.CommandData
import net.dv8tion.jda.api.interactions.commands.build.SlashCommandData
import net.dv8tion.jda.api.interactions.commands.context.MessageContextInteraction
import net.dv8tion.jda.api.interactions.commands.context.UserContextInteraction

/**
 * Told of command events by [dev.valvovia.slashcommand.framework.handlers.CommandEventHandler];
 * every callback does nothing unless overridden.
 */
interface ICommandEventListener {
    /**
     * The parameter is the narrower SlashCommandInteraction, while the event classes hold a
     * CommandInteraction.
     */
    suspend fun slashCommandExecuted(event: SlashCommandInteraction) {}
    /**
     * reasons is never empty, because the Blocked event is built only from a non-empty list
     * returned by check.
     */
    suspend fun slashCommandBlocked(event: SlashCommandInteraction, reasons: List<String>) {}
    suspend fun slashCommandLoaded(cmd: SlashCommandData) {}
    /**
     * error is the exception thrown by check or execute. The same interaction gets no Executed
     * callback.
     */
    suspend fun slashCommandError(event: SlashCommandInteraction, error: Throwable) {}

    suspend fun userContextCommandExecuted(event: UserContextInteraction) {}
    suspend fun userContextCommandBlocked(event: UserContextInteraction, reasons: List<String>) {}
    suspend fun userContextCommandLoaded(cmd: CommandData) {}
    suspend fun userContextCommandError(event: UserContextInteraction, error: Throwable) {}

    suspend fun messageContextCommandExecuted(event: MessageContextInteraction) {}
    suspend fun messageContextCommandBlocked(event: MessageContextInteraction, reasons: List<String>) {}
    suspend fun messageContextCommandLoaded(cmd: CommandData) {}
    suspend fun messageContextCommandError(event: MessageContextInteraction, error: Throwable) {}
}
