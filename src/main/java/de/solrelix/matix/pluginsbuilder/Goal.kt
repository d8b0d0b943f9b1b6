/*
 * Lists the goals that the command-line tool can run.
 */
package de.solrelix.matix.pluginsbuilder

enum class Goal {
    UNDEFINED, CREATE, BUILD, DEPLOY, CLEAN
}
