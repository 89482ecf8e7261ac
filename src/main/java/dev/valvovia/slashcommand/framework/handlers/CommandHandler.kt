/*
 * Finds command classes under a package path, turns them into JDA command data, and routes
 * incoming interactions to handler functions on a coroutine scope. Calling load fills the
 * name-keyed lookup maps and queues each built CommandData in commandsToRegister. Context commands
 * also emit a loaded event through commandEventHandler. The ready and guild-join events then push
 * that queue to Discord, either once globally or per guild. This means load has to finish before
 * the ready event for the commands to be published. Each interaction is resolved by name against
 * the maps and handled in a coroutine launched on scope.
 */
package dev.valvovia.slashcommand.framework.handlers

import dev.valvovia.slashcommand.framework.CustomClassLoader
import dev.valvovia.slashcommand.framework.classes.CommandEvent
import dev.valvovia.slashcommand.framework.classes.CommandOption
import dev.valvovia.slashcommand.framework.classes.MessageContextCommand
import dev.valvovia.slashcommand.framework.classes.MessageContextCommandLoaded
import dev.valvovia.slashcommand.framework.classes.SlashCommand
import dev.valvovia.slashcommand.framework.classes.SlashSubCommand
import dev.valvovia.slashcommand.framework.classes.SlashSubGroupCommand
import dev.valvovia.slashcommand.framework.classes.UserContextCommand
import dev.valvovia.slashcommand.framework.classes.UserContextCommandLoaded
import dev.valvovia.slashcommand.framework.interfaces.IBaseCommand

import java.util.concurrent.ConcurrentLinkedQueue

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

import net.dv8tion.jda.api.Permission
import net.dv8tion.jda.api.events.guild.GuildJoinEvent
import net.dv8tion.jda.api.events.interaction.command.MessageContextInteractionEvent
import net.dv8tion.jda.api.events.interaction.command.SlashCommandInteractionEvent
import net.dv8tion.jda.api.events.interaction.command.UserContextInteractionEvent
import net.dv8tion.jda.api.events.session.ReadyEvent
import net.dv8tion.jda.api.hooks.ListenerAdapter
import net.dv8tion.jda.api.interactions.commands.Command
import net.dv8tion.jda.api.interactions.commands.DefaultMemberPermissions
import net.dv8tion.jda.api.interactions.commands.build.CommandData
import net.dv8tion.jda.api.interactions.commands.build.Commands
import net.dv8tion.jda.api.interactions.commands.build.OptionData
import net.dv8tion.jda.api.interactions.commands.build.SlashCommandData
import net.dv8tion.jda.api.interactions.commands.build.SubcommandData
import net.dv8tion.jda.api.interactions.commands.build.SubcommandGroupData

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * The scope runs every interaction handler. The globalCommands flag decides whether the queued
 * commands are published once for the whole bot or separately to each guild.
 */
class CommandHandler(
    private val scope: CoroutineScope,
    val globalCommands: Boolean
) : ListenerAdapter() {

    companion object {
        /**
         * The init block sets this, so it always points at the most recently constructed handler.
         * Reading it before any handler exists throws UninitializedPropertyAccessException.
         */
        lateinit var instance: CommandHandler
    }

    internal val logger : Logger = LoggerFactory.getLogger(this.javaClass)
    /**
     * Its load runs first in load, before any context command calls emitEvent on it.
     */
    internal val commandEventHandler = CommandEventHandler()

    // Slash commands
    internal val registeredSlashCommands: MutableMap<String, SlashCommand> = mutableMapOf()

    // User context commands
    private val registeredUserContextCommands: MutableMap<String, UserContextCommand> = mutableMapOf()


    // Message context commands
    private val registeredMessageContextCommands: MutableMap<String, MessageContextCommand> = mutableMapOf()

    // Commands to register on startup
    internal val commandsToRegister: ConcurrentLinkedQueue<CommandData> = ConcurrentLinkedQueue()

    /**
     * Publishes this handler through instance as soon as it is constructed, before load is called.
     */
    init {
        instance = this
    }

    /**
     * runBlocking blocks the calling thread until every class is loaded and queued. Subcommand and
     * group classes are loaded once, and that same pair of lists is handed to the registration of
     * every slash command.
     */
    fun load(classPath: String) {
        runBlocking {
            commandEventHandler.load(classPath)
            val subcommands = CustomClassLoader.loadClasses<SlashSubCommand>(classPath)
            val groupCommands = CustomClassLoader.loadClasses<SlashSubGroupCommand>(classPath)

            // Use the reified loadCommands function for slash commands
            loadCommands<SlashCommand>(classPath) { slashCommand ->
                registerSlashCommand(slashCommand, groupCommands, subcommands)
            }

            // The data type is given explicitly because buildUserContextCommand returns CommandData,
            // and the event wrapper receives that built data.
            loadAndRegisterContextCommand<UserContextCommand, CommandData>(
                classPath,
                { buildUserContextCommand(it) },
                registeredUserContextCommands,
                { UserContextCommandLoaded(it) },
                { it.name.lowercase() }
            )

            // Mirrors the user context path, with its own map, so a user command and a message
            // command may share a name without colliding.
            loadAndRegisterContextCommand<MessageContextCommand, CommandData>(
                classPath,
                { buildMessageContextCommand(it) },
                registeredMessageContextCommands,
                { MessageContextCommandLoaded(it) },
                { it.name.lowercase() }
            )
        }
    }

    /**
     * A generic loader for command classes that implements the loading and registration logic.
     */
    private suspend inline fun <reified T : Any> loadCommands(
        packageName: String,
        noinline registerFunction: suspend (T) -> Unit
    ) {
        // The reified T lets the class loader search for subclasses of the requested type without
        // a Class argument.
        val commands = CustomClassLoader.loadClasses<T>(packageName)
        commands.forEach { command ->
            registerFunction(command)
        }
    }

    /**
     * Loads and registers context commands (both USER and MESSAGE types)
     */
    private suspend inline fun <reified T : Any, R: CommandData> loadAndRegisterContextCommand(
        classPath: String,
        crossinline buildCommand: (T) -> R,
        registeredCommands: MutableMap<String, T>,
        crossinline createEvent: (R) -> CommandEvent,
        crossinline keySelector: (T) -> String
    ) {
        // For each context command, the code builds its data, indexes it by the selected key and
        // queues the data for publishing. It then emits the loaded event. Two commands whose
        // lowercased names match overwrite each other in the map, but both CommandData objects
        // stay in the queue.
        loadCommands<T>(classPath) { command ->
            val commandData = buildCommand(command)
            registeredCommands[keySelector(command)] = command
            commandsToRegister.add(commandData)
            val commandEvent = createEvent(commandData)
            commandEventHandler.emitEvent(commandEvent)
        }
    }

    /**
     * Builds a user context command
     */
    internal fun buildUserContextCommand(command: UserContextCommand): CommandData {
        // Context commands carry only a type, a name and permissions, with no description or
        // options.
        val data = Commands.context(Command.Type.USER, command.name)

        applyDefaultPermissions(data, command.disableDefaultPermissions, command.defaultPermissions)

        return data
    }

    /**
     * Builds a message context command
     */
    internal fun buildMessageContextCommand(command: MessageContextCommand): CommandData {
        val data = Commands.context(Command.Type.MESSAGE, command.name)

        applyDefaultPermissions(data, command.disableDefaultPermissions, command.defaultPermissions)

        return data
    }

    /**
     * Builds a slash command with its subcommands and options
     */
    internal fun buildSlashCommand(command: SlashCommand): SlashCommandData {
        // The slash command's name and description become the top-level data. Its children and
        // options are attached below, depending on which ones exist.
        val data = Commands.slash(command.name, command.description)

        // Add subcommand groups if any
        if (command.groupCommands.isNotEmpty()) {
            data.addSubcommandGroups(buildGroupCommands(command.groupCommands))
        }

        // Add subcommands if any
        if (command.subCommands.isNotEmpty()) {
            data.addSubcommands(buildSubCommands(command.subCommands))
        }

        // If no subcommands or groups, add command options directly
        if (command.groupCommands.isEmpty() && command.subCommands.isEmpty()) {
            // Top-level options are added only when there are no groups or subcommands, because
            // Discord does not accept options alongside subcommands. For example, a command with
            // one subcommand and two options publishes only the subcommand.
            data.addOptions(buildCommandOptions(command.options))
        }

        // Set NSFW flag
        data.setNSFW(command.nsfw)

        applyDefaultPermissions(data, command.disableDefaultPermissions, command.defaultPermissions)

        return data
    }

    /**
     * The map keys are ignored, and each group's published name comes from the object's own name
     * field. Each group's subcommands go through the same builder as top-level subcommands.
     */
    private fun buildGroupCommands(commands: Map<String, SlashSubGroupCommand>): List<SubcommandGroupData> {
        return commands.map { (_, subGroupCommand) ->
            SubcommandGroupData(subGroupCommand.name, subGroupCommand.description).apply {
                addSubcommands(buildSubCommands(subGroupCommand.subcommands))
            }
        }
    }

    private fun buildSubCommands(commands: Map<String, SlashSubCommand>): List<SubcommandData> {
        return commands.map { (_, subCommand) ->
            SubcommandData(subCommand.name, subCommand.description).apply {
                addOptions(buildCommandOptions(subCommand.options))
            }
        }
    }

    /**
     * The only accepted choice values are String, Double and Long. An Int choice such as 1 throws
     * IllegalArgumentException, which aborts the whole command build. Length and value limits are
     * applied only when they are non-null.
     */
    private fun buildCommandOptions(options: List<CommandOption>): List<OptionData> {
        return options.map { option ->
            OptionData(
                option.type,
                option.name,
                option.description,
                option.required,
                option.autoComplete
            ).apply {
                // Add choices if any
                option.choices.forEach { choice ->
                    when (val choiceValue = choice.second) {
                        is String -> addChoice(choice.first, choiceValue)
                        is Double -> addChoice(choice.first, choiceValue)
                        is Long -> addChoice(choice.first, choiceValue)
                        else -> throw IllegalArgumentException("Invalid choice type: ${choiceValue::class.simpleName}")
                    }
                }

                // Set min/max values
                option.minLength?.let { setMinLength(it) }
                option.maxLength?.let { setMaxLength(it) }
                option.minValue?.let { setMinValue(it) }
                option.maxValue?.let { setMaxValue(it) }
            }
        }
    }

    // Disables the command by default, or enables it only for the given permissions
    private fun applyDefaultPermissions(
        data: CommandData,
        disableDefaultPermissions: Boolean,
        defaultPermissions: List<Permission>
    ) {
        // If disableDefaultPermissions is true, the command is hidden from everyone except
        // administrators and the list is ignored. Otherwise the fallback below enables it for
        // holders of the listed permissions. For example, false with [MANAGE_SERVER] enables it
        // for that permission only.
        val permissions = if (disableDefaultPermissions) {
            DefaultMemberPermissions.DISABLED
        } else {
            null
        }
        data.setDefaultPermissions(permissions ?: DefaultMemberPermissions.enabledFor(defaultPermissions))
    }

    /**
     * This walks the invoked path: name, then optional group, then subcommand. Unlike the context
     * lookups, the name is not lowercased before matching. A group with no subcommand falls to
     * else and yields null.
     */
    private fun getCommand(event: SlashCommandInteractionEvent): IBaseCommand? {
        val name = event.name
        val subCommandName = event.subcommandName
        val subCommandGroupName = event.subcommandGroup

        return when {
            // Simple command
            subCommandName == null && subCommandGroupName == null -> {
                registeredSlashCommands[name]
            }

            // Subcommand
            subCommandName != null && subCommandGroupName == null -> {
                registeredSlashCommands[name]?.subCommands?.get(subCommandName)
            }

            // Subcommand group with subcommand
            subCommandName != null && subCommandGroupName != null -> {
                registeredSlashCommands[name]
                    ?.groupCommands?.get(subCommandGroupName)
                    ?.subcommands?.get(subCommandName)
            }

            else -> null
        }
    }

    // Event handlers
    override fun onReady(event: ReadyEvent) {
        // updateCommands replaces the whole command set at the chosen scope with the queue's
        // current contents. In guild mode, only guilds already known to JDA at ready time are
        // updated here.
        if (globalCommands)
            event.jda.updateCommands().addCommands(commandsToRegister).queue()
        else
            event.jda.guilds.forEach { guild ->
                guild.updateCommands().addCommands(commandsToRegister).queue()
            }
    }

    override fun onGuildJoin(event: GuildJoinEvent) {
        // New guilds get the per-guild set when they join. Global mode skips this because global
        // commands already reach every guild.
        if (!globalCommands)
            event.guild.updateCommands().addCommands(commandsToRegister).queue()
    }

    // Command interaction handlers
    override fun onSlashCommandInteraction(event: SlashCommandInteractionEvent) {
        // An unresolved command returns without replying. Launching on scope releases the JDA
        // event thread while the handler runs.
        val command = getCommand(event) ?: return
        scope.launch { handleSlashCommand(command, event, this@CommandHandler) }
    }

    override fun onUserContextInteraction(event: UserContextInteractionEvent) {
        // Lowercasing matches the keys stored during load, so lookup ignores case in the invoked
        // name.
        val command = registeredUserContextCommands[event.name.lowercase()] ?: return
        scope.launch { handleUserContextCommand(command, event, this@CommandHandler) }
    }

    override fun onMessageContextInteraction(event: MessageContextInteractionEvent) {
        // Same lookup as user commands, against the separate message command map.
        val command = registeredMessageContextCommands[event.name.lowercase()] ?: return
        scope.launch { handleMessageContextCommand(command, event, this@CommandHandler) }
    }
}
