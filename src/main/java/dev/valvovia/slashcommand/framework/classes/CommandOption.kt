package dev.valvovia.slashcommand.framework.classes

import net.dv8tion.jda.api.interactions.commands.OptionType

/**
 * An option of a slash command or subcommand.
 *
 * @property choices Name/value pairs; a value is a String, Long or Double.
 * @property minValue Lower bound of an INTEGER or NUMBER option.
 * @property maxValue Upper bound of an INTEGER or NUMBER option.
 */
data class CommandOption(
    val type: OptionType,
    val name: String,
    val description: String,
    val required: Boolean = false,
    val autoComplete: Boolean = false,
    val choices: List<Pair<String, Any>> = emptyList(),
    val minLength: Int? = null,
    val maxLength: Int? = null,
    val minValue: Long? = null,
    val maxValue: Long? = null,
)
