/*
 * Implements a command-line tool that either creates a new plugin project from classpath templates
 * or runs Maven over every plugin project below the current directory. The first argument selects
 * a Goal. Create takes an artifact id and an optional version. Build, deploy and clean visit each
 * visible subdirectory that holds a pom.xml. For each pom, the project's artifactId and version
 * are read by XPath and used to name the expected jar-with-dependencies and to run mvn through
 * cmd. Build copies finished jars into one shared .BUILD directory, under a folder per artifact.
 */
package de.solrelix.matix.pluginsbuilder

import de.solrelix.matix.pluginsbuilder.file.getFileContents
import de.solrelix.matix.pluginsbuilder.file.setFileContents
import java.io.File
import java.io.FileFilter
import java.util.Scanner
import javax.xml.parsers.DocumentBuilder
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.xpath.XPath
import javax.xml.xpath.XPathFactory
import org.w3c.dom.Document

class PluginsBuilder {
    /**
     * Default version placed into a new pom; the create goal replaces it when a third argument is
     * given.
     */
    var matixVersion: String = "1.10-1.6.3B"

    /**
     * The id is joined into the mvn command line and into file names, so it must be one or more
     * letters, digits, '_', '-' or '.'. An empty id, as XPath yields when a pom has no artifactId,
     * fails this check.
     */
    private fun isValidArtifactId(artifactId: String): Boolean {
        return artifactId.matches(Regex("[A-Za-z0-9_\\-.]+"))
    }

    fun main(args: Array<String>): Unit {
        // Stays UNDEFINED when no argument or an unknown one is given, which ends the process with
        // exit code 1 below.
        var goal: Goal = Goal.UNDEFINED

        if (args.size > 0) {
            // Matching ignores case, so "BUILD" and "build" both select Goal.BUILD.
            if (args[0].equals("create", true)) {
                goal = Goal.CREATE
            } else if (args[0].equals("build", true)) {
                goal = Goal.BUILD
            } else if (args[0].equals("deploy", true)) {
                goal = Goal.DEPLOY
            } else if (args[0].equals("clean", true)) {
                goal = Goal.CLEAN
            } else {
                println("Available goals: create, build, deploy")
            }
        } else {
            println("Available goals: build, deploy")
        }

        if (goal == Goal.UNDEFINED) {
            System.exit(1)
        }

        val workingDirectory: File = File(".")

        if (goal == Goal.CREATE) {
            if (args.size > 1) {
                // Expected arguments are: create, the artifact id, then an optional version.
                val artifactId: String = args[1]
                if (args.size >= 3) {
                    this.matixVersion = args[2]
                }
                val targetDir = File(workingDirectory, artifactId + "/")
                val resourcesDir = File(workingDirectory, artifactId + "/src/main/resources/")
                val servicesDir = File(workingDirectory, artifactId + "/src/main/resources/META-INF/services/")
                // Templates are read from the classpath. String.format fills their %s placeholders
                // in order: the pom gets artifactId then matixVersion, and the other templates get
                // artifactId only.
                val pomContents = getFileContents(this.javaClass.getResourceAsStream("/templates/pom.xml"))
                val gitignoreContents = getFileContents(this.javaClass.getResourceAsStream("/templates/.gitignore"))
                val moduleJsonContents = getFileContents(this.javaClass.getResourceAsStream("/templates/module.json"))
                val servicesContents = getFileContents(this.javaClass.getResourceAsStream("/templates/META-INF/services/de.solrelix.clarinet.module.Module"))

                // Creates the project folder and its source and services folders before the
                // templates are written into them.
                File(targetDir, "src/main/java").mkdirs()
                File(targetDir, "src/main/resources/META-INF/services").mkdirs()

                setFileContents(File(targetDir, "pom.xml"), String.format(pomContents, artifactId, this.matixVersion))
                setFileContents(File(targetDir, ".gitignore"), gitignoreContents)
                setFileContents(File(resourcesDir, "module.json"), String.format(moduleJsonContents, artifactId))
                setFileContents(File(servicesDir, "de.solrelix.clarinet.module.Module"), String.format(servicesContents, artifactId))
            } else {
                println("Please supply an artifact id!")
                System.exit(1)
            }
        } else {
            val buildDirectory: File = File(workingDirectory, ".BUILD/")
            // every visible sub directory is treated as a plugin project
            val allPluginDirectories: Array<File> = workingDirectory.listFiles(FileFilter { pathname -> pathname.isDirectory && !pathname.name.startsWith(".") })
            buildDirectory.mkdir()

            allPluginDirectories.forEach { pluginFolder ->
                val pom: File = File(pluginFolder, "pom.xml")
                val targetDirectory = File(pluginFolder, "target/")

                // Directories without a pom.xml are skipped without any message.
                if (pom.exists()) {
                    val documentBuilderFactory: DocumentBuilderFactory = DocumentBuilderFactory.newInstance()
                    // Stops the parser from loading external entities or an external DTD
                    // referenced by the pom.
                    documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false)
                    documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
                    documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
                    documentBuilderFactory.isExpandEntityReferences = false
                    val documentBuilder: DocumentBuilder = documentBuilderFactory.newDocumentBuilder()
                    val document: Document = documentBuilder.parse(pom)
                    document.documentElement.normalize()
                    // the project's own id and version, not those of its parent or dependencies
                    val xPath: XPath = XPathFactory.newInstance().newXPath()
                    val artifactId: String = xPath.evaluate("/project/artifactId", document)
                    if (!isValidArtifactId(artifactId)) {
                        println("Invalid artifactId in " + pom.path)
                        return@forEach
                    }
                    // Falls back to the parent's version when the project declares none. For
                    // example, a pom that only has parent version 1.0 gives "1.0".
                    val version: String = xPath.evaluate("/project/version", document).ifEmpty { xPath.evaluate("/project/parent/version", document) }
                    // This is the jar name the build is expected to produce. For example, artifact
                    // foo at version 1.2 gives target/foo-1.2-jar-with-dependencies.jar.
                    val targetFile: File = File(targetDirectory, artifactId + "-" + version + "-jar-with-dependencies.jar")

                    when (goal) {
                        Goal.BUILD -> {
                            // An existing jar is taken as current and Maven is not run, so the
                            // clean goal is needed to force a rebuild.
                            if (!targetFile.exists()) {
                                println(String.format("Building Artifact %s with Version %s", artifactId, version))
                                val mavenProcess = Runtime.getRuntime().exec("cmd /c mvn -f ./" + artifactId + "/pom.xml package")
                                // Reads the output until the stream ends before waiting, so Maven
                                // cannot stall on a full output pipe.
                                mavenProcess.inputStream.readBytes()
                                mavenProcess.waitFor()
                            }
                            // The exit code from Maven is not checked; the presence of the jar
                            // decides success.
                            if (targetFile.exists()) {
                                val pluginBuildDirectory: File = File(buildDirectory, artifactId)
                                pluginBuildDirectory.mkdir()
                                println(String.format("Copying Artifact %s with Version %s", artifactId, version))
                                // Overwrites any earlier copy, and the suffix is dropped:
                                // foo-1.2-jar-with-dependencies.jar becomes
                                // .BUILD/foo/foo-1.2.jar.
                                targetFile.copyTo(File(pluginBuildDirectory, artifactId + "-" + version + ".jar"), true)
                            } else {
                                println("There was an Error with Artifact " + artifactId)
                            }
                        }
                        Goal.DEPLOY -> {
                            println(String.format("Deploying Artifact %s with Version %s", artifactId, version))
                            val mavenProcess = Runtime.getRuntime().exec("cmd /c mvn -f ./" + artifactId + "/pom.xml deploy")
                            // Shows Maven's output line by line; the loop ends when the process
                            // closes its output.
                            val scanner: Scanner = Scanner(mavenProcess.inputStream)
                            while (scanner.hasNextLine()) {
                                println(scanner.nextLine())
                            }
                        }
                        Goal.CLEAN -> {
                            println("Cleaning Artifact " + artifactId)
                            // Removes the target folder, so the next build goal runs Maven again.
                            val mavenProcess = Runtime.getRuntime().exec("cmd /c mvn -f ./" + artifactId + "/pom.xml clean")
                            mavenProcess.inputStream.readBytes()
                            mavenProcess.waitFor()
                        }
                        else -> {
                            // CREATE is handled in the earlier branch and UNDEFINED exits before
                            // this point, so the goals parsed above never reach this branch.
                            System.exit(1)
                        }
                    }
                }
            }
        }
    }
}
