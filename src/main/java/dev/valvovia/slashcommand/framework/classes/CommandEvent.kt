/*
 * Events that the command handlers emit and that CommandEventHandler passes to
 * ICommandEventListener implementations. Slash, user-context and message-context commands each get
 * four kinds. Loaded carries the built registration data. Executed, Blocked and Error carry the
 * interaction, plus the check reasons or the thrown error.
 */
package dev.valvovia.slashcommand.framework.classes

import net.dv8tion.jda.api.interactions.commands.CommandInteraction
import net.dv8tion.jda.api.interactions.commands.build.CommandData
import net.dv8tion.jda.api.interactions.commands.build.SlashCommandData

/**
 * A command event emitted through [dev.valvovia.slashcommand.framework.handlers.CommandEventHandler];
 * [event] is the interaction of the command it tells of.
 */
sealed class CommandEvent

/**
 * Because the base class is sealed, a when over CommandEvent must cover all twelve classes here.
 */
class SlashCommandExecuted(val event: CommandInteraction) : CommandEvent()
/**
 * reasons is the non-empty list returned by the command's check.
 */
class SlashCommandBlocked(val event: CommandInteraction, val reasons: List<String>) : CommandEvent()
class SlashCommandLoaded(val cmd: SlashCommandData) : CommandEvent()
/**
 * error is the exception caught around check and execute.
 */
class SlashCommandError(val event: CommandInteraction, val error: Throwable) : CommandEvent()

class UserContextCommandExecuted(val event: CommandInteraction) : CommandEvent()
class UserContextCommandBlocked(val event: CommandInteraction, val reasons: List<String>) : CommandEvent()
/**
 * Carries CommandData rather than SlashCommandData, since context commands have no options or
 * subcommands.
 */
class UserContextCommandLoaded(val cmd: CommandData) : CommandEvent()
class UserContextCommandError(val event: CommandInteraction, val error: Throwable) : CommandEvent()

class MessageContextCommandExecuted(val event: CommandInteraction) : CommandEvent()
class MessageContextCommandBlocked(val event: CommandInteraction, val reasons: List<String>) : CommandEvent()
class MessageContextCommandLoaded(val cmd: CommandData) : CommandEvent()
class MessageContextCommandError(val event: CommandInteraction, val error: Throwable) : CommandEvent()
