/*
 * Tests CommandHandler end to end against the command classes of a test package, with JDA events
 * and actions mocked by MockK. The test commands and listeners append lines to the shared list
 * heard, so each assertion checks which commands ran and which events followed, in order. clear
 * empties the list before every test. Tests that clear it again after load drop the Loaded lines.
 * The cases cover loading and disabled classes, global versus per-guild registration, routing of
 * slash, subcommand, group and context interactions, and the Blocked and Error paths.
 */
package dev.valvovia.slashcommand.framework

import dev.valvovia.slashcommand.framework.handlers.CommandHandler
import dev.valvovia.slashcommand.testbot.heard

import io.mockk.every
import io.mockk.mockk
import io.mockk.verify

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

import net.dv8tion.jda.api.entities.Guild
import net.dv8tion.jda.api.events.guild.GuildJoinEvent
import net.dv8tion.jda.api.events.interaction.command.MessageContextInteractionEvent
import net.dv8tion.jda.api.events.interaction.command.SlashCommandInteractionEvent
import net.dv8tion.jda.api.events.interaction.command.UserContextInteractionEvent
import net.dv8tion.jda.api.events.session.ReadyEvent
import net.dv8tion.jda.api.interactions.commands.build.CommandData
import net.dv8tion.jda.api.interactions.commands.build.SlashCommandData
import net.dv8tion.jda.api.requests.restaction.CommandListUpdateAction

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

class CommandHandlerTest {
    // Unconfined runs each launched command at once, on the calling thread.
    private fun load(global: Boolean = true) =
        CommandHandler(CoroutineScope(Dispatchers.Unconfined), global).apply { load("dev.valvovia.slashcommand.testbot") }

    /**
     * Relaxed, so reply and other unstubbed calls return mocks. fullCommandName joins the given
     * parts with spaces: slash("parent", "group", "leaf") gives "parent group leaf".
     */
    private fun slash(name: String, group: String? = null, sub: String? = null) = mockk<SlashCommandInteractionEvent>(relaxed = true) {
        every { this@mockk.name } returns name
        every { subcommandGroup } returns group
        every { subcommandName } returns sub
        every { fullCommandName } returns listOfNotNull(name, group, sub).joinToString(" ")
    }

    /**
     * addCommands returns the same mock, so the chained queue() lands on it and can be verified.
     */
    private fun updateAction() = mockk<CommandListUpdateAction>(relaxed = true).also {
        every { it.addCommands(any<Collection<CommandData>>()) } returns it
    }

    @BeforeEach
    fun clear() = heard.clear()

    @Test
    fun `slash commands load with their options, subcommands and groups, and disabled ones are left out`() {
        val handler = load()
        val data = handler.commandsToRegister.associateBy { it.name }

        // Six commands are registered, but only four loaded lines are heard below. The two context
        // commands add none.
        assertEquals(setOf("pick", "parent", "guarded", "broken", "Who Is", "Cite"), data.keys)
        val count = (data["pick"] as SlashCommandData).options.single()
        // The min, max and single choice of pick's option are compared together, all as Long.
        assertEquals(listOf(1L, 9L, 1L), listOf(count.minValue, count.maxValue, count.choices.single().asLong))
        val parent = data["parent"] as SlashCommandData
        assertEquals(listOf("child"), parent.subcommands.map { it.name })
        assertEquals(listOf("leaf"), parent.subcommandGroups.single { it.name == "group" }.subcommands.map { it.name })
        // heard was cleared before load, so these are exactly the Loaded lines of the four slash
        // commands.
        assertEquals(setOf("loaded pick", "loaded parent", "loaded guarded", "loaded broken"), heard.toSet())
    }

    @Test
    fun `commands register globally on ready, or in each guild on ready and on join`() {
        val global = load(global = true)
        val ready = mockk<ReadyEvent>(relaxed = true)
        val globalAction = updateAction()
        every { ready.jda.updateCommands() } returns globalAction
        val joined = mockk<GuildJoinEvent>(relaxed = true)
        // In global mode a guild join must register nothing, hence the zero count on the joined
        // guild.
        global.onReady(ready)
        global.onGuildJoin(joined)
        verify { globalAction.addCommands(global.commandsToRegister); globalAction.queue() }
        verify(exactly = 0) { joined.guild.updateCommands() }

        val perGuild = load(global = false)
        val guildAction = updateAction()
        val guild = mockk<Guild> { every { updateCommands() } returns guildAction }
        // Two guilds on ready plus one join give the three addCommands and queue calls verified
        // below. The same guild mock stands for all three.
        every { ready.jda.guilds } returns listOf(guild, guild)
        every { joined.guild } returns guild
        perGuild.onReady(ready)
        perGuild.onGuildJoin(joined)
        verify(exactly = 3) { guildAction.addCommands(perGuild.commandsToRegister); guildAction.queue() }
    }

    @Test
    fun `a slash interaction runs its command, subcommand or group subcommand`() {
        val handler = load()
        // Drops the loaded lines that load just added.
        heard.clear()
        handler.onSlashCommandInteraction(slash("pick"))
        handler.onSlashCommandInteraction(slash("parent", sub = "child"))
        handler.onSlashCommandInteraction(slash("parent", group = "group", sub = "leaf"))
        // child exists only as a direct subcommand, not inside group, so this call runs nothing
        // and adds no line.
        handler.onSlashCommandInteraction(slash("parent", group = "group", sub = "child"))
        assertEquals(
            listOf("ran pick", "executed pick", "ran child", "executed parent child", "ran leaf", "executed parent group leaf"),
            heard,
        )
    }

    @Test
    fun `context commands run for their interactions by lower-cased name`() {
        val handler = load()
        heard.clear()
        // "WHO IS" still finds the Who Is command, so the lookup ignores case. The Executed line
        // keeps the name as sent.
        handler.onUserContextInteraction(mockk<UserContextInteractionEvent> { every { name } returns "WHO IS" })
        handler.onMessageContextInteraction(mockk<MessageContextInteractionEvent> { every { name } returns "cite" })
        assertEquals(listOf("ran who is", "executed user WHO IS", "ran cite", "executed message cite"), heard)
    }

    @Test
    fun `a command with reasons is blocked and not run, and one that throws is heard as an error`() {
        val handler = load()
        heard.clear()
        handler.onSlashCommandInteraction(slash("guarded"))
        handler.onSlashCommandInteraction(slash("broken"))
        // guarded's check gives two reasons, so it is blocked without running. broken throws with
        // the message "boom", which is heard as an Error.
        assertEquals(listOf("blocked guarded [not here, not now]", "error broken boom"), heard)
    }
}
