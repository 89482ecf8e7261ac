/*
 * Registers slash commands into CommandHandler and routes every kind of command interaction
 * through one shared path. registerSlashCommand links the scanned groups and subcommands to their
 * parent by class. It then builds the command data and records it twice: by name for dispatch, and
 * in the list for the later registration call. The three handle functions adapt one interaction
 * type each to runCommand. runCommand calls check, runs execute only when there are no reasons,
 * and emits exactly one outcome event through the handler's CommandEventHandler.
 */
package dev.valvovia.slashcommand.framework.handlers

import dev.valvovia.slashcommand.framework.classes.CommandEvent
import dev.valvovia.slashcommand.framework.classes.MessageContextCommand
import dev.valvovia.slashcommand.framework.classes.MessageContextCommandBlocked
import dev.valvovia.slashcommand.framework.classes.MessageContextCommandError
import dev.valvovia.slashcommand.framework.classes.MessageContextCommandExecuted
import dev.valvovia.slashcommand.framework.classes.SlashCommand
import dev.valvovia.slashcommand.framework.classes.SlashCommandBlocked
import dev.valvovia.slashcommand.framework.classes.SlashCommandError
import dev.valvovia.slashcommand.framework.classes.SlashCommandExecuted
import dev.valvovia.slashcommand.framework.classes.SlashCommandLoaded
import dev.valvovia.slashcommand.framework.classes.SlashSubCommand
import dev.valvovia.slashcommand.framework.classes.SlashSubGroupCommand
import dev.valvovia.slashcommand.framework.classes.UserContextCommand
import dev.valvovia.slashcommand.framework.classes.UserContextCommandBlocked
import dev.valvovia.slashcommand.framework.classes.UserContextCommandError
import dev.valvovia.slashcommand.framework.classes.UserContextCommandExecuted
import dev.valvovia.slashcommand.framework.interfaces.IBaseCommand

import net.dv8tion.jda.api.events.interaction.command.MessageContextInteractionEvent
import net.dv8tion.jda.api.events.interaction.command.SlashCommandInteractionEvent
import net.dv8tion.jda.api.events.interaction.command.UserContextInteractionEvent

/**
 * Attaches to [slashCommand] the groups and subcommands whose parent it is (and to each group its
 * subcommands), then builds, stores and queues it for registration and emits [SlashCommandLoaded].
 */
internal suspend fun CommandHandler.registerSlashCommand(
    slashCommand: SlashCommand,
    groupCommands: List<SlashSubGroupCommand>,
    subcommands: List<SlashSubCommand>
) {
    // Parents match by exact class. A subcommand naming a group goes only into that group, never
    // into the command's direct subCommands. A later entry with the same name replaces an earlier
    // one in these maps.
    groupCommands.filter { it.parent == slashCommand::class }.forEach { group ->
        subcommands.filter { it.parent == group::class }.forEach { group.subcommands[it.name] = it }
        slashCommand.groupCommands[group.name] = group
    }
    subcommands.filter { it.parent == slashCommand::class }.forEach { slashCommand.subCommands[it.name] = it }

    // Built after the attaching, so the maps are already filled when the command is built.
    val data = buildSlashCommand(slashCommand)
    // A second command with the same name replaces the first in this map, yet both are added to
    // commandsToRegister.
    registeredSlashCommands[slashCommand.name] = slashCommand
    commandsToRegister.add(data)
    commandEventHandler.emitEvent(SlashCommandLoaded(data))
}

/**
 * command may be the top-level command or a resolved subcommand. The events still carry the whole
 * interaction, and the log uses the full name, e.g. "parent group leaf".
 */
internal suspend fun handleSlashCommand(command: IBaseCommand, event: SlashCommandInteractionEvent, handler: CommandHandler) =
    runCommand(handler, event.fullCommandName, { command.check(event) }, { command.execute(event) },
        { SlashCommandBlocked(event, it) }, { SlashCommandExecuted(event) }, { SlashCommandError(event, it) })

internal suspend fun handleUserContextCommand(command: UserContextCommand, event: UserContextInteractionEvent, handler: CommandHandler) =
    runCommand(handler, event.name, { command.check(event) }, { command.execute(event) },
        { UserContextCommandBlocked(event, it) }, { UserContextCommandExecuted(event) }, { UserContextCommandError(event, it) })

internal suspend fun handleMessageContextCommand(command: MessageContextCommand, event: MessageContextInteractionEvent, handler: CommandHandler) =
    runCommand(handler, event.name, { command.check(event) }, { command.execute(event) },
        { MessageContextCommandBlocked(event, it) }, { MessageContextCommandExecuted(event) }, { MessageContextCommandError(event, it) })

/**
 * Runs a command unless its checks give reasons, and emits the Blocked, Executed or Error event that follows.
 */
private suspend fun runCommand(
    handler: CommandHandler,
    name: String,
    check: suspend () -> List<String>,
    execute: suspend () -> Unit,
    blocked: (List<String>) -> CommandEvent,
    executed: () -> CommandEvent,
    error: (Exception) -> CommandEvent
) {
    // check runs inside the try, so an exception from check is reported as an Error, just like one
    // from execute.
    val outcome = try {
        val reasons = check()
        if (reasons.isEmpty()) {
            execute()
            // The Executed event is created only after execute returns normally.
            executed()
        } else {
            blocked(reasons)
        }
    } catch (e: Exception) {
        handler.logger.error("Error while executing command $name: ${e.message}", e)
        error(e)
    }
    // Emitted outside the try, so an exception thrown while handling the event is not caught here
    // or reported as the command's error.
    handler.commandEventHandler.emitEvent(outcome)
}
