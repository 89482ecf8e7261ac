/*
 * Wires the framework into a runnable bot. main loads this package's command and event classes
 * into two handlers that share one coroutine scope. It hands both handlers to a JDA client pointed
 * at configurable REST and gateway addresses, then serves the package's REST routes and blocks on
 * the server. The classes below show several patterns: a top-level command with a check, a command
 * tree linked only through parent class references, a disabled command, both context menus, a
 * listener for command events, and two join listeners ordered by priority.
 */
package dev.valvovia.example

import dev.valvovia.slashcommand.framework.RestApi
import dev.valvovia.slashcommand.framework.annotations.Disabled
import dev.valvovia.slashcommand.framework.classes.CommandOption
import dev.valvovia.slashcommand.framework.classes.EventListener
import dev.valvovia.slashcommand.framework.classes.MessageContextCommand
import dev.valvovia.slashcommand.framework.classes.SlashCommand
import dev.valvovia.slashcommand.framework.classes.SlashSubCommand
import dev.valvovia.slashcommand.framework.classes.SlashSubGroupCommand
import dev.valvovia.slashcommand.framework.classes.UserContextCommand
import dev.valvovia.slashcommand.framework.handlers.CommandHandler
import dev.valvovia.slashcommand.framework.handlers.EventHandler
import dev.valvovia.slashcommand.framework.interfaces.ICommandEventListener

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

import net.dv8tion.jda.api.JDABuilder
import net.dv8tion.jda.api.events.guild.GuildJoinEvent
import net.dv8tion.jda.api.events.interaction.command.MessageContextInteractionEvent
import net.dv8tion.jda.api.events.interaction.command.SlashCommandInteractionEvent
import net.dv8tion.jda.api.events.interaction.command.UserContextInteractionEvent
import net.dv8tion.jda.api.interactions.commands.OptionType
import net.dv8tion.jda.api.interactions.commands.SlashCommandInteraction
import net.dv8tion.jda.api.interactions.commands.build.SlashCommandData
import net.dv8tion.jda.api.requests.RestConfig
import net.dv8tion.jda.api.utils.ConcurrentSessionController
import net.dv8tion.jda.api.utils.Compression

import org.slf4j.LoggerFactory

/**
 * Shared by CommandLog and the two GuildJoinEvent listeners.
 */
private val logger = LoggerFactory.getLogger("ExampleBot")

/**
 * An example bot: settings BOT_TOKEN, DISCORD_REST_URL, DISCORD_GATEWAY_URL, API_PORT, API_KEY and
 * GLOBAL_COMMANDS ("false" registers the commands in each guild).
 */
fun main() {
    // Each call reads the variable again. A missing one fails at once with IllegalStateException
    // from error(). GLOBAL_COMMANDS is read directly because it may be absent.
    val setting = { name: String -> System.getenv(name) ?: error("Setting $name is missing") }
    // SupervisorJob means a failing child coroutine cancels neither the scope nor its other
    // children.
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    // Any value other than "false", including an unset variable, registers the commands globally.
    val commandHandler = CommandHandler(scope, System.getenv("GLOBAL_COMMANDS") != "false")
    // Both handlers load before the client is built, so their commands and listeners exist before
    // it is handed any events.
    commandHandler.load("dev.valvovia.example")
    val eventHandler = EventHandler(scope)
    eventHandler.load("dev.valvovia.example")

    // build() returns without waiting for the gateway login. The session controller swaps in the
    // configured gateway address.
    JDABuilder.createLight(setting("BOT_TOKEN"))
        .setRestConfig(RestConfig().setBaseUrl(setting("DISCORD_REST_URL")))
        .setSessionController(object : ConcurrentSessionController() {
            override fun getGateway() = setting("DISCORD_GATEWAY_URL")
        })
        .setCompression(Compression.NONE)
        .addEventListeners(commandHandler, eventHandler)
        .build()

    // wait = true blocks main until the server stops, while the JDA client keeps running on its
    // own threads. A non-numeric API_PORT throws NumberFormatException here, after the client was
    // already started.
    RestApi.start(setting("API_PORT").toInt(), "dev.valvovia.example", wait = true)
}

/** Repeats a text in the chosen case; blocked when the text is blank. */
class Echo : SlashCommand() {
    override val name = "echo"
    override val description = "Says a text again"
    override val options = listOf(
        CommandOption(OptionType.STRING, "text", "What to say", required = true),
        CommandOption(OptionType.INTEGER, "times", "How often", minValue = 1, maxValue = 3),
        CommandOption(OptionType.STRING, "case", "Which case", choices = listOf("upper" to "upper", "lower" to "lower")),
    )

    /**
     * A blank text yields one reason, so the command is reported as blocked and execute never
     * runs. The !! relies on text being a required option.
     */
    override suspend fun check(event: SlashCommandInteractionEvent) =
        if (event.getOption("text")!!.asString.isBlank()) listOf("The text is blank") else emptyList()

    override suspend fun execute(event: SlashCommandInteractionEvent) {
        val text = event.getOption("text")!!.asString.let {
            // An unset case leaves the text as typed.
            when (event.getOption("case")?.asString) {
                "upper" -> it.uppercase()
                "lower" -> it.lowercase()
                else -> it
            }
        }
        // times is limited to 1..3 by its option, and defaults to 1 when unset. For example, text
        // "hi" with times 3 replies "hi hi hi".
        event.reply(List(event.getOption("times")?.asInt ?: 1) { text }.joinToString(" ")).queue()
    }
}

/** Holds the subcommand [Length] and the group [Transform]. */
class Text : SlashCommand() {
    override val name = "text"
    override val description = "Text tools"
    /**
     * Discord does not let a command that has subcommands be invoked on its own, so this body has
     * nothing to run.
     */
    override suspend fun execute(event: SlashCommandInteractionEvent) {}
}

/**
 * Reached as /text length. length counts UTF-16 code units, so a character outside the Basic
 * Multilingual Plane counts as 2.
 */
class Length : SlashSubCommand() {
    override val parent = Text::class
    override val name = "length"
    override val description = "Counts the characters of a text"
    override val options = listOf(CommandOption(OptionType.STRING, "value", "The text", required = true))
    override suspend fun execute(event: SlashCommandInteractionEvent) {
        event.reply("${event.getOption("value")!!.asString.length} characters").queue()
    }
}

/**
 * A group has no execute of its own. It only collects the subcommands that name it as parent.
 */
class Transform : SlashSubGroupCommand() {
    override val parent = Text::class
    override val name = "transform"
    override val description = "Changes a text"
}

/**
 * Reached as /text transform reverse, through its parent Transform, which itself hangs under Text.
 */
class Reverse : SlashSubCommand() {
    override val parent = Transform::class
    override val name = "reverse"
    override val description = "Reverses a text"
    override val options = listOf(CommandOption(OptionType.STRING, "value", "The text", required = true))
    override suspend fun execute(event: SlashCommandInteractionEvent) {
        event.reply(event.getOption("value")!!.asString.reversed()).queue()
    }
}

/** Never registered. */
@Disabled
class Hidden : SlashCommand() {
    override val name = "hidden"
    override val description = "Never appears"
    override suspend fun execute(event: SlashCommandInteractionEvent) {}
}

/**
 * A context command has no description or options. Its name is the label shown in the user menu.
 */
class InspectUser : UserContextCommand() {
    override val name = "Inspect User"
    override suspend fun execute(event: UserContextInteractionEvent) {
        event.reply("${event.target.name} has the id ${event.target.id}").queue()
    }
}

/**
 * Replies with the raw message content in quotes, followed by the author's name.
 */
class Quote : MessageContextCommand() {
    override val name = "Quote"
    override suspend fun execute(event: MessageContextInteractionEvent) {
        event.reply("\"${event.target.contentRaw}\" - ${event.target.author.name}").queue()
    }
}

/** Logs the command events, and answers a blocked command with its reasons. */
class CommandLog : ICommandEventListener {
    /**
     * Only the four slash callbacks are overridden, so context-menu command events reach the
     * interface defaults and do nothing.
     */
    override suspend fun slashCommandLoaded(cmd: SlashCommandData) = logger.info("Loaded /${cmd.name}")
    override suspend fun slashCommandExecuted(event: SlashCommandInteraction) = logger.info("Executed /${event.fullCommandName}")
    override suspend fun slashCommandError(event: SlashCommandInteraction, error: Throwable) =
        logger.info("/${event.fullCommandName} failed: ${error.message}")

    /**
     * A blocked command's execute never ran, so this reply is the only answer the user gets.
     * setEphemeral(true) shows it to the caller alone.
     */
    override suspend fun slashCommandBlocked(event: SlashCommandInteraction, reasons: List<String>) {
        logger.info("Blocked /${event.fullCommandName}: $reasons")
        event.reply("Blocked: ${reasons.joinToString()}").setEphemeral(true).queue()
    }
}

/** Runs first when the bot joins a guild. */
class GreetGuild : EventListener<GuildJoinEvent>() {
    /**
     * Higher runs first: 10 against CheckGuild's 1.
     */
    override val priority = 10
    override suspend fun invoke(event: GuildJoinEvent) = logger.info("Joined ${event.guild.name} (priority 10)")
}

/** Runs second, only for guilds with a text channel. */
class CheckGuild : EventListener<GuildJoinEvent>() {
    override val priority = 1
    /**
     * With no text channel, only this listener's invoke is skipped. GreetGuild still runs.
     */
    override suspend fun preCondition(event: GuildJoinEvent) = event.guild.textChannels.isNotEmpty()
    override suspend fun invoke(event: GuildJoinEvent) =
        logger.info("${event.guild.name} has ${event.guild.textChannels.size} text channel(s) (priority 1)")
}
