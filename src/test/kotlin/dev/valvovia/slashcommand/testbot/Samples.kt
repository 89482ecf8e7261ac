/*
 * Supplies the commands, context menus, event listeners, authorizations and routes that the
 * framework tests load from this package. Each one records what it did as a string in heard, so a
 * test can assert both order and content. Subcommands join the tree through KClass parent
 * references, and the listeners' priorities and preConditions set delivery order.
 */
package dev.valvovia.slashcommand.testbot

import dev.valvovia.slashcommand.framework.RestApi
import dev.valvovia.slashcommand.framework.annotations.Disabled
import dev.valvovia.slashcommand.framework.annotations.RequiredAuth
import dev.valvovia.slashcommand.framework.annotations.Route
import dev.valvovia.slashcommand.framework.classes.CommandOption
import dev.valvovia.slashcommand.framework.classes.EventListener
import dev.valvovia.slashcommand.framework.classes.MessageContextCommand
import dev.valvovia.slashcommand.framework.classes.SlashCommand
import dev.valvovia.slashcommand.framework.classes.SlashSubCommand
import dev.valvovia.slashcommand.framework.classes.SlashSubGroupCommand
import dev.valvovia.slashcommand.framework.classes.UserContextCommand
import dev.valvovia.slashcommand.framework.interfaces.IAuthorization
import dev.valvovia.slashcommand.framework.interfaces.ICommandEventListener
import dev.valvovia.slashcommand.framework.interfaces.IRoute

import io.ktor.server.application.ApplicationCall
import io.ktor.server.plugins.BadRequestException
import io.ktor.server.plugins.NotFoundException
import io.ktor.server.request.header
import io.ktor.server.response.respondText

import java.util.concurrent.CopyOnWriteArrayList

import net.dv8tion.jda.api.events.guild.GuildJoinEvent
import net.dv8tion.jda.api.events.interaction.command.MessageContextInteractionEvent
import net.dv8tion.jda.api.events.interaction.command.SlashCommandInteractionEvent
import net.dv8tion.jda.api.events.interaction.command.UserContextInteractionEvent
import net.dv8tion.jda.api.interactions.commands.OptionType
import net.dv8tion.jda.api.interactions.commands.SlashCommandInteraction
import net.dv8tion.jda.api.interactions.commands.build.SlashCommandData
import net.dv8tion.jda.api.interactions.commands.context.UserContextInteraction
import net.dv8tion.jda.api.interactions.commands.context.MessageContextInteraction

/** What the samples below were asked to do, in order. */
val heard = CopyOnWriteArrayList<String>()

/**
 * Base for top-level samples: the constructor argument becomes the command name, and execute
 * records "ran <name>", e.g. "ran pick".
 */
abstract class Sample(override val name: String) : SlashCommand() {
    override val description = "A sample"
    override suspend fun execute(event: SlashCommandInteractionEvent) { heard += "ran $name" }
}

class Pick : Sample("pick") {
    /**
     * An INTEGER option limited to 1 through 9 that also offers the single choice "one" as 1L.
     */
    override val options = listOf(
        CommandOption(OptionType.INTEGER, "count", "How many", minValue = 1, maxValue = 9, choices = listOf("one" to 1L)),
    )
}
class Parent : Sample("parent")
/**
 * Hangs under Parent by its KClass, giving the command path "parent child".
 */
class Child : SlashSubCommand() {
    override val parent = Parent::class
    override val name = "child"
    override val description = "A subcommand"
    override suspend fun execute(event: SlashCommandInteractionEvent) { heard += "ran child" }
}
/**
 * A group under Parent with no execute of its own; Leaf names it as its parent, so Leaf's path is
 * "parent group leaf".
 */
class Group : SlashSubGroupCommand() {
    override val parent = Parent::class
    override val name = "group"
    override val description = "A group"
}
class Leaf : SlashSubCommand() {
    override val parent = Group::class
    override val name = "leaf"
    override val description = "A subcommand in a group"
    override suspend fun execute(event: SlashCommandInteractionEvent) { heard += "ran leaf" }
}
class Guarded : Sample("guarded") {
    /**
     * check returns two reasons. If they reach Listener.slashCommandBlocked, its entry reads
     * "blocked guarded [not here, not now]" in Kotlin's list format.
     */
    override suspend fun check(event: SlashCommandInteractionEvent) = listOf("not here", "not now")
}
class Broken : Sample("broken") {
    /**
     * execute throws before recording anything, so this sample never adds "ran broken".
     */
    override suspend fun execute(event: SlashCommandInteractionEvent) = throw IllegalStateException("boom")
}
@Disabled
class Off : Sample("off")

class WhoIs : UserContextCommand() {
    override val name = "Who Is"
    override suspend fun execute(event: UserContextInteractionEvent) { heard += "ran who is" }
}
class Cite : MessageContextCommand() {
    override val name = "Cite"
    override suspend fun execute(event: MessageContextInteractionEvent) { heard += "ran cite" }
}

/**
 * Records each framework callback with a fixed prefix. Slash entries use JDA's fullCommandName,
 * which joins command, group and subcommand with spaces.
 */
object Listener : ICommandEventListener {
    override suspend fun slashCommandLoaded(cmd: SlashCommandData) { heard += "loaded ${cmd.name}" }
    override suspend fun slashCommandExecuted(event: SlashCommandInteraction) { heard += "executed ${event.fullCommandName}" }
    override suspend fun slashCommandBlocked(event: SlashCommandInteraction, reasons: List<String>) {
        heard += "blocked ${event.fullCommandName} $reasons"
    }
    override suspend fun slashCommandError(event: SlashCommandInteraction, error: Throwable) {
        heard += "error ${event.fullCommandName} ${error.message}"
    }
    override suspend fun userContextCommandExecuted(event: UserContextInteraction) { heard += "executed user ${event.name}" }
    override suspend fun messageContextCommandExecuted(event: MessageContextInteraction) { heard += "executed message ${event.name}" }
}

/**
 * Records its label when invoked; each subclass fixes its priority: High 9, Skipped 5, Throwing 3
 * and Low 1.
 */
abstract class JoinListener(private val label: String, override val priority: Int) : EventListener<GuildJoinEvent>() {
    override suspend fun invoke(event: GuildJoinEvent) { heard += label }
}
class Low : JoinListener("low", 1)
class High : JoinListener("high", 9)
/**
 * preCondition is always false, and EventHandlerTest expects "skipped" never to appear.
 */
class Skipped : JoinListener("skipped", 5) {
    override suspend fun preCondition(event: GuildJoinEvent) = false
}
/**
 * Throws before the label is added, so even when invoked it records nothing.
 */
class Throwing : JoinListener("throwing", 3) {
    override suspend fun invoke(event: GuildJoinEvent) = throw IllegalStateException("listener failed")
}

/** Passes a call with the header "X-Token: open", as the value of its "X-User" header. */
class TokenAuth : IAuthorization<String> {
    /**
     * require throws IllegalArgumentException with the message "Bad token" for any other or absent
     * token, and RestApiTest expects that as a 401 carrying the message.
     */
    override suspend fun authorize(call: ApplicationCall): String {
        require(call.request.header("X-Token") == "open") { "Bad token" }
        // With a valid token but no X-User header, the !! throws NullPointerException.
        return call.request.header("X-User")!!
    }
}
/**
 * Because this is disabled, /orphan, which requires it, answers 500 "Authorization handler not
 * found" in RestApiTest.
 */
@Disabled
class OffAuth : IAuthorization<String> {
    override suspend fun authorize(call: ApplicationCall) = "never"
}

class Routes : IRoute {
    @Route("GET", "/ok")
    suspend fun ok(call: ApplicationCall) = call.respondText("ok")

    /**
     * These four routes throw instead of responding; the explicit Unit keeps their return type
     * from being inferred as Nothing.
     */
    @Route("GET", "/bad")
    fun bad(call: ApplicationCall): Unit = throw BadRequestException("bad input")

    @Route("GET", "/missing")
    fun missing(call: ApplicationCall): Unit = throw NotFoundException("no such thing")

    @Route("GET", "/illegal")
    fun illegal(call: ApplicationCall): Unit = throw IllegalArgumentException("not allowed")

    @Route("GET", "/crash")
    fun crash(call: ApplicationCall): Unit = throw IllegalStateException("crashed")

    @RequiredAuth(TokenAuth::class)
    @Route("GET", "/secret")
    suspend fun secret(call: ApplicationCall) = with(RestApi.authHandlers) {
        // Recorded before responding, so RestApiTest can tell from heard whether this body ran.
        heard += "secret ran"
        call.respondText("hi ${call.getAuthorization<String>()}")
    }

    @RequiredAuth(OffAuth::class)
    @Route("GET", "/orphan")
    suspend fun orphan(call: ApplicationCall) = call.respondText("unreachable")
}
