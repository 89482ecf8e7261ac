package dev.valvovia.slashcommand.framework.interfaces

/**
 * A REST controller: its functions annotated with [dev.valvovia.slashcommand.framework.annotations.Route]
 * take the `ApplicationCall` as their single argument and are mounted by
 * [dev.valvovia.slashcommand.framework.RestApi].
 */
interface IRoute
