/*
 * A stand-in for the Discord API (REST and gateway) on loopback, for trying and testing bots
 * built on this framework where Discord can't be reached. Not a Discord server: it holds one bot,
 * its guilds and its registered commands, and only the routes real JDA calls for them.
 * Settings: STANDIN_PORT (default 8090), BOT_TOKEN (the only token it accepts; default "stand-in-token").
 */
package stubs

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.install
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.request.header
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.CloseReason
import io.ktor.websocket.DefaultWebSocketSession
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readText

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Ids come from a plain counter, so unlike Discord snowflakes they carry no creation time, and a
 * time JDA reads from one is unrelated to when it was made.
 */
private val ids = AtomicLong(1_000_000_000_000_000L)
private fun newId() = ids.incrementAndGet().toString()

private val token = System.getenv("BOT_TOKEN") ?: "stand-in-token"
private val botId = newId()
private val appId = newId()
private val user = buildJsonObject { put("id", newId()); put("username", "alice") }
private fun bot() = buildJsonObject { put("id", botId); put("username", "stand-in-bot") }

/** Guild id to its GUILD_CREATE payload. */
private val guilds = ConcurrentHashMap<String, JsonObject>()

/** "global" or a guild id to the commands registered there. */
private val commands = ConcurrentHashMap<String, JsonArray>()

/** Interaction id to the reply the bot sent for it. */
private val replies = ConcurrentHashMap<String, CompletableDeferred<JsonElement>>()

/** A gateway connection, with its own dispatch sequence. */
private class Session(val socket: DefaultWebSocketSession) {
    val sequence = AtomicInteger()
    suspend fun dispatch(type: String, data: JsonElement) = socket.send(Frame.Text(buildJsonObject {
        put("op", 0); put("s", sequence.incrementAndGet()); put("t", type); put("d", data)
    }.toString()))
}

private val sessions = ConcurrentHashMap.newKeySet<Session>()

private fun createGuild(name: String): JsonObject {
    val id = newId()
    return buildJsonObject {
        put("id", id); put("name", name); put("afk_timeout", 300); put("member_count", 1)
        putJsonArray("members") { add(buildJsonObject { put("user", bot()); putJsonArray("roles") {} }) }
        putJsonArray("roles") {
            add(buildJsonObject { put("id", id); put("name", "@everyone"); put("color", 0); put("position", 0); put("permissions", "0") })
        }
        putJsonArray("channels") {
            add(buildJsonObject { put("id", newId()); put("type", 0); put("name", "general"); put("position", 0); putJsonArray("permission_overwrites") {} })
        }
        for (empty in listOf("threads", "guild_scheduled_events", "emojis", "voice_states")) putJsonArray(empty) {}
    }.also { guilds[id] = it }
}

/** The INTERACTION_CREATE payload for [data], in a channel of [guild], or in a DM without one. */
private fun interaction(id: String, data: JsonElement, guild: JsonObject?) = buildJsonObject {
    put("id", id); put("type", 2); put("token", "token-$id"); put("data", data)
    if (guild == null) {
        val channel = newId()
        put("channel_id", channel); put("context", 1); put("user", user); putJsonObject("authorizing_integration_owners") {}
        putJsonObject("channel") { put("id", channel); put("type", 1); putJsonArray("recipients") { add(user) } }
    } else {
        val guildId = guild["id"]!!.jsonPrimitive.content
        val channel = guild["channels"]!!.jsonArray[0].jsonObject["id"]!!
        put("guild_id", guildId); putJsonObject("guild") { put("id", guildId) }
        put("channel_id", channel); putJsonObject("channel") { put("id", channel); put("type", 0) }
        putJsonObject("member") { put("user", user); putJsonArray("roles") {} }
        put("context", 0); putJsonObject("authorizing_integration_owners") { put("0", guildId) }
    }
}

fun main() {
    createGuild("Stand-in Guild")
    val port = System.getenv("STANDIN_PORT")?.toInt() ?: 8090

    embeddedServer(Netty, port = port, host = "127.0.0.1") {
        install(WebSockets)
        routing {
            // What JDA calls
            get("/api/v10/users/@me") {
                if (call.request.header("Authorization") != "Bot $token") {
                    call.respondText("""{"message":"401: Unauthorized","code":0}""", status = HttpStatusCode.Unauthorized)
                } else {
                    call.respondText(bot().toString())
                }
            }
            put("/api/v10/applications/{app}/commands") { registerCommands(call, "global") }
            put("/api/v10/applications/{app}/guilds/{guild}/commands") { registerCommands(call, call.parameters["guild"]!!) }
            post("/api/v10/interactions/{id}/{token}/callback") {
                // Only the id is used. The token segment is ignored, and an unknown or already
                // answered id still gets 204, whereas Discord rejects an unknown or already
                // acknowledged interaction with an error.
                replies[call.parameters["id"]!!]?.complete(Json.parseToJsonElement(call.receiveText()))
                call.respondText("", status = HttpStatusCode.NoContent)
            }
            webSocket("/gateway") {
                val session = Session(this)
                send(Frame.Text("""{"op":10,"d":{"heartbeat_interval":41250}}"""))
                for (frame in incoming) {
                    val message = Json.parseToJsonElement((frame as? Frame.Text ?: continue).readText()).jsonObject
                    when (message["op"]!!.jsonPrimitive.int) {
                        1 -> send(Frame.Text("""{"op":11}"""))
                        2 -> if (message["d"]!!.jsonObject["token"]?.jsonPrimitive?.content?.removePrefix("Bot ") != token) {
                            close(CloseReason(4004, "Authentication failed"))
                        } else {
                            sessions.add(session)
                            session.dispatch("READY", buildJsonObject {
                                put("user", bot()); put("session_id", newId()); putJsonArray("private_channels") {}
                                putJsonObject("application") { put("id", appId) }
                                put("resume_gateway_url", "ws://127.0.0.1:$port/gateway")
                                putJsonArray("guilds") { guilds.keys.forEach { add(buildJsonObject { put("id", it); put("unavailable", true) }) } }
                            })
                            guilds.values.forEach { session.dispatch("GUILD_CREATE", it) }
                        }
                        // Resume is granted to any connection without checking the token or
                        // session id, and nothing is replayed. Discord checks these and answers a
                        // failed resume with op 9.
                        6 -> { sessions.add(session); session.dispatch("RESUMED", JsonObject(emptyMap())) }
                    }
                }
                sessions.remove(session)
            }

            // What the person trying the bot calls
            get("/commands") {
                call.respondText(JsonObject(commands).toString())
            }
            post("/guilds") {
                val name = call.receiveText().ifBlank { "New Guild" }
                val guild = createGuild(name)
                sessions.forEach { it.dispatch("GUILD_CREATE", guild) }
                call.respondText("""{"id":"${guild["id"]!!.jsonPrimitive.content}","name":"$name"}""")
            }
            post("/interactions") {
                val request = Json.parseToJsonElement(call.receiveText()).jsonObject
                val guild = request["guild_id"]?.let {
                    guilds[it.jsonPrimitive.content]
                        ?: return@post call.respondText("No guild $it here\n", status = HttpStatusCode.NotFound)
                }
                val data = request["data"]!!.jsonObject
                val name = data["name"]!!.jsonPrimitive.content
                val type = data["type"]?.jsonPrimitive?.int ?: 1
                // Discord only sends interactions of commands registered where they are used.
                val command = (commands["global"].orEmpty() + guild?.let { commands[it["id"]!!.jsonPrimitive.content] }.orEmpty())
                    .map { it.jsonObject }
                    .firstOrNull { it["name"]!!.jsonPrimitive.content == name && (it["type"]?.jsonPrimitive?.int ?: 1) == type }
                if (command == null) {
                    call.respondText("No command \"$name\" of type $type is registered here\n", status = HttpStatusCode.NotFound)
                    return@post
                }
                val id = newId()
                val reply = CompletableDeferred<JsonElement>().also { replies[id] = it }
                val payload = interaction(id, JsonObject(data + mapOf("id" to command["id"]!!, "type" to JsonPrimitive(type))), guild)
                sessions.forEach { it.dispatch("INTERACTION_CREATE", payload) }
                val answer = withTimeoutOrNull(5_000) { reply.await() }
                replies.remove(id)
                if (answer == null) {
                    call.respondText("No reply from the bot within 5 seconds\n", status = HttpStatusCode.GatewayTimeout)
                } else {
                    call.respondText(answer.toString() + "\n")
                }
            }
        }
    }.start(wait = true)
}

/** Stores the commands JDA sends for [scope], each given an id, and answers them. */
private suspend fun registerCommands(call: ApplicationCall, scope: String) {
    // Each PUT gives every command a fresh id and replaces the scope's whole list without
    // validating it. Discord's bulk overwrite keeps the id of a command whose name and type
    // already exist.
    val registered = buildJsonArray {
        for (command in Json.parseToJsonElement(call.receiveText()).jsonArray) {
            add(JsonObject(command.jsonObject + mapOf("id" to JsonPrimitive(newId()), "application_id" to JsonPrimitive(appId))))
        }
    }
    commands[scope] = registered
    call.respondText(registered.toString())
}
