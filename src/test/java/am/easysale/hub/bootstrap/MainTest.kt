/*
 * Runs the bootstrap's main in a separate JVM and checks its exit code, stdout and stderr for
 * --version and for malformed argument lists.
 */
package am.easysale.hub.bootstrap

import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** Starts the real main in a child JVM on the test class path, as exitProcess would end this one. */
fun startMain(vararg args: String): Process =
    ProcessBuilder(
        Path.of(System.getProperty("java.home"), "bin", "java").toString(),
        "-cp", System.getProperty("java.class.path"),
        "am.easysale.hub.bootstrap.MainKt", *args,
    ).start()

class MainTest {
    // Reads stdout to its end, then stderr, then waits for the exit code.
    private fun run(vararg args: String): Triple<Int, String, String> {
        val process = startMain(*args)
        val out = process.inputStream.bufferedReader().readText()
        val err = process.errorStream.bufferedReader().readText()
        return Triple(process.waitFor(), out, err)
    }

    @Test
    fun `--version prints the bootstrap version`() {
        val (code, out, err) = run("--version")
        assertEquals(0, code)
        assertEquals("0.3.0", out.trim())
        assertEquals("", err)
    }

    @Test
    fun `wrong arguments print the usage on stderr and exit 2`() {
        // Covers no arguments, an unknown flag, --apply without a data root and --version with an
        // extra argument. Each must exit 2 with the usage text on stderr and nothing on stdout.
        for (args in listOf(arrayOf(), arrayOf("--bogus"), arrayOf("--apply"), arrayOf("--version", "extra"))) {
            val (code, out, err) = run(*args)
            assertEquals(2, code, args.joinToString())
            assertEquals("", out)
            assertEquals(
                "Usage: --version | --apply <data-root> | --wait-and-relaunch <data-root> | --recover <data-root>",
                err.trim(),
            )
        }
    }
}
