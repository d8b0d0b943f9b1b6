package de.solrelix.matix.pluginsbuilder

fun main(args: Array<String>): Unit {
    val pluginsBuilder: PluginsBuilder = PluginsBuilder()
    pluginsBuilder.main(args)
}
