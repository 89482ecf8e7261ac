/*
 * Loads the testbot package's listeners into an EventHandler and checks that a GuildJoinEvent
 * yields exactly High then Low. Skipped's false preCondition and Throwing's exception must neither
 * stop nor reorder delivery, and the GuildLeaveEvent must add nothing.
 */
package dev.valvovia.slashcommand.framework

import dev.valvovia.slashcommand.framework.handlers.EventHandler
import dev.valvovia.slashcommand.testbot.heard

import io.mockk.mockk

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

import net.dv8tion.jda.api.events.guild.GuildJoinEvent
import net.dv8tion.jda.api.events.guild.GuildLeaveEvent

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class EventHandlerTest {
    @Test
    fun `an event reaches the listeners of its class by priority, past a false preCondition and a throw`() {
        val handler = EventHandler(CoroutineScope(Dispatchers.Default)).apply { load("dev.valvovia.slashcommand.testbot") }
        repeat(200) {
            heard.clear()
            handler.onGenericEvent(GuildLeaveEvent(mockk(), 0, mockk()))
            handler.onGenericEvent(GuildJoinEvent(mockk(), 0, mockk()))
            val deadline = System.currentTimeMillis() + 5_000
            // Delivery can finish after onGenericEvent returns, so poll up to 5 seconds for both
            // entries.
            while (heard.size < 2 && System.currentTimeMillis() < deadline) Thread.sleep(5)
            // The extra pause lets any late third entry land before the exact-list check.
            Thread.sleep(5)
            assertEquals(listOf("high", "low"), heard)
        }
    }
}
