/*
 * Runs the plugin tool's command-line goals end to end, starting its main class in a separate JVM
 * whose working directory is a JUnit temporary folder. Every test calls run with goal arguments
 * and then checks the exit code, the shared output field and the files left in the folder. run
 * writes the merged console output to a log file and copies its text into output, so any check on
 * output refers to the most recent run call. Some tests write .mvn/maven.config to pass extra
 * Maven flags, such as -X or a repository URL, to the Maven runs the tool starts.
 */
package de.solrelix.matix.pluginsbuilder

import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class PluginsBuilderTest {
    /**
     * JUnit injects a fresh directory before each test, and the child JVM uses it as its working
     * directory, so relative paths such as alpha/pom.xml resolve inside it.
     */
    @TempDir
    lateinit var folder: File

    /**
     * Replaced on every run call, so it only ever holds the log of the latest child process.
     */
    private var output: String = ""

    /** Runs the tool's main in a child JVM in the temporary folder, with stubs/ on PATH; returns its exit code, -1 if it hangs. */
    private fun run(vararg args: String): Int {
        // Uses the java binary of the running JVM and takes its classpath from
        // surefire.test.class.path, so the child loads the same classes as the test.
        val command: List<String> = listOf(System.getProperty("java.home") + "/bin/java", "-cp",
            System.getProperty("surefire.test.class.path"), "de.solrelix.matix.pluginsbuilder.MainKt") + args
        val log: File = File(folder, ".output")
        // Stderr is merged into stdout and both go to a file, which the test reads in full once
        // the child has ended. Each run overwrites that file.
        val processBuilder: ProcessBuilder = ProcessBuilder(command).directory(folder).redirectErrorStream(true).redirectOutput(log)
        // The stubs directory is resolved against the test JVM's working directory and placed
        // ahead of the inherited PATH, so its executables win over any with the same name.
        processBuilder.environment()["PATH"] = File("stubs").absolutePath + File.pathSeparator + System.getenv("PATH")
        val process: Process = processBuilder.start()
        val finished: Boolean = process.waitFor(5, TimeUnit.MINUTES)
        // This has no effect on a process that already finished, and it stops one that timed out.
        process.destroyForcibly()
        output = log.readText()
        // -1 marks a timeout, since process.exitValue() would throw for a process that never
        // exited.
        return if (finished) process.exitValue() else -1
    }

    @Test
    fun startWithoutOrWithUnknownGoalPrintsGoals() {
        assertEquals(1, run())
        assertEquals("Available goals: build, deploy", output.trim())
        // An unknown goal also exits with 1, but its list includes create, while running with no
        // goal lists only build and deploy.
        assertEquals(1, run("package"))
        assertEquals("Available goals: create, build, deploy", output.trim())
    }

    @Test
    fun createLaysOutPluginProjects() {
        assertEquals(0, run("create", "alpha"))
        assertEquals(0, run("create", "beta", "2.0"))
        // alpha is created without a version and must get the default 1.10-1.6.3B, while beta
        // keeps the 2.0 it was given.
        for ((artifactId, matixVersion) in listOf(Pair("alpha", "1.10-1.6.3B"), Pair("beta", "2.0"))) {
            val pom: String = File(folder, artifactId + "/pom.xml").readText()
            assertTrue(pom.contains("<artifactId>" + artifactId + "</artifactId>"))
            assertTrue(pom.contains("<version>" + matixVersion + "</version>"))
            assertEquals("target/", File(folder, artifactId + "/.gitignore").readText().trim())
            assertTrue(File(folder, artifactId + "/src/main/resources/module.json").readText().contains("\"" + artifactId + "\""))
            // The file is named after the Module interface's fully qualified name, as
            // java.util.ServiceLoader expects, and the class it lists must sit in a package
            // containing the artifact id.
            val services: File = File(folder, artifactId + "/src/main/resources/META-INF/services/de.solrelix.clarinet.module.Module")
            assertTrue(services.readText().contains("." + artifactId + "."))
            assertTrue(File(folder, artifactId + "/src/main/java").isDirectory)
        }
        assertEquals(1, run("create"))
        assertEquals("Please supply an artifact id!", output.trim())
    }

    @Test
    fun buildGathersJars() {
        run("create", "alpha")
        run("create", "beta")
        // Maven's debug output is more than a pipe holds: the tool must read it to see Maven end
        File(folder, ".mvn").mkdir()
        File(folder, ".mvn/maven.config").writeText("-X")
        assertEquals(0, run("build"))
        // Each jar is expected as .BUILD/<id>/<id>-<version>.jar, for example alpha-1.0.jar,
        // because create writes version 1.0. The output is passed as the failure message.
        assertTrue(File(folder, ".BUILD/alpha/alpha-1.0.jar").isFile, output)
        assertTrue(File(folder, ".BUILD/beta/beta-1.0.jar").isFile, output)
    }

    @Test
    fun buildSkipsInvalidAndReportsFailedPlugins() {
        File(folder, "invalid").mkdir()
        // The space in "in valid" makes this artifactId invalid.
        File(folder, "invalid/pom.xml").writeText("<project><artifactId>in valid</artifactId><version>1</version></project>")
        // a plugin whose jar is built already is copied without Maven; its own id and version come after its parent's
        val parent: String = "<parent><artifactId>base</artifactId><version>3</version></parent>"
        File(folder, "built/target").mkdirs()
        File(folder, "built/pom.xml").writeText("<project>" + parent + "<artifactId>built</artifactId><version>2</version></project>")
        // The jar is expected as built-2 (its own version), not built-3 (its parent's). The
        // -jar-with-dependencies suffix is dropped in .BUILD.
        File(folder, "built/target/built-2-jar-with-dependencies.jar").writeText("jar")
        // without a version of its own, a plugin has its parent's
        File(folder, "child/target").mkdirs()
        File(folder, "child/pom.xml").writeText("<project>" + parent + "<artifactId>child</artifactId></project>")
        File(folder, "child/target/child-3-jar-with-dependencies.jar").writeText("jar")
        run("create", "broken")
        File(folder, "broken/src/main/java/Broken.java").writeText("class Broken {")
        // Exit code 0 is expected even though one plugin is invalid and another fails to compile.
        assertEquals(0, run("build"))
        assertTrue(output.contains("Invalid artifactId in ./invalid/pom.xml"), output)
        assertTrue(output.contains("There was an Error with Artifact broken"), output)
        // Matching the contents "jar" shows the file was copied, not rebuilt by Maven.
        assertEquals("jar", File(folder, ".BUILD/built/built-2.jar").readText())
        assertEquals("jar", File(folder, ".BUILD/child/child-3.jar").readText())
    }

    @Test
    fun deployPutsPluginsIntoTheConfiguredRepository() {
        run("create", "alpha")
        run("create", "beta")
        val repository: File = File(folder, ".repository")
        File(folder, ".mvn").mkdir()
        File(folder, ".mvn/maven.config").writeText("-Dmatix.repository.url=" + repository.toURI())
        assertEquals(0, run("deploy"))
        assertTrue(output.contains("BUILD SUCCESS"), output)
        for (artifactId in listOf("alpha", "beta")) {
            // The path is the group id split into directories, then the artifact id, then version
            // 1.0.
            val deployed: File = File(repository, "de/solrelix/matix/plugins/" + artifactId + "/1.0")
            assertTrue(File(deployed, artifactId + "-1.0.jar").isFile, output)
            assertTrue(File(deployed, artifactId + "-1.0.pom").isFile, output)
        }
    }

    @Test
    fun cleanRemovesTargets() {
        run("create", "alpha")
        run("create", "beta")
        run("build")
        assertTrue(File(folder, "alpha/target").isDirectory, output)
        // with -X, Maven names each file it deletes: more than a pipe holds
        for (i in 1..1000) {
            File(folder, "alpha/target/classes/" + i).writeText("")
        }
        File(folder, ".mvn").mkdir()
        File(folder, ".mvn/maven.config").writeText("-X")
        assertEquals(0, run("clean"))
        assertFalse(File(folder, "alpha/target").exists(), output)
        assertFalse(File(folder, "beta/target").exists(), output)
    }
}
