/*
 * Starts the tool by passing the command-line arguments to PluginsBuilder.
 */
package de.solrelix.matix.pluginsbuilder

fun main(args: Array<String>): Unit {
    PluginsBuilder().main(args)
}
