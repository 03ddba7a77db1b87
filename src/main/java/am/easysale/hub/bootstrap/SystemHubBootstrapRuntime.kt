package am.easysale.hub.bootstrap

import java.nio.file.Path
import java.util.concurrent.TimeUnit

class SystemHubBootstrapRuntime(
    private val healthTimeoutMillis: Long = HEALTH_TIMEOUT_MILLIS,
) : HubBootstrapRuntime {
    init {
        // A zero timeout would make the version check fail immediately.
        require(healthTimeoutMillis > 0)
    }

    override fun verifyVersion(executable: Path, expectedVersion: String) {
        val process = ProcessBuilder(executable.toString(), "--version")
            .redirectErrorStream(true)
            .start()
        if (!process.waitFor(healthTimeoutMillis, TimeUnit.MILLISECONDS)) {
            process.destroyForcibly()
            error("Updated Hub version check timed out")
        }
        // This also holds stderr, so any stray output makes the exact version match fail.
        val output = process.inputStream.bufferedReader().use { it.readText() }.trim()
        check(process.exitValue() == 0 && output == expectedVersion) {
            "Updated Hub version check failed: expected $expectedVersion, got '$output'"
        }
    }

    override fun relaunchDesktop(executable: Path) {
        // The process is started and not waited for. Nothing reads its output once the bootstrap
        // exits, so it is discarded rather than left on pipes that can fill or close.
        ProcessBuilder(executable.toString(), "--background")
            .directory(executable.parent.toFile())
            .redirectOutput(ProcessBuilder.Redirect.DISCARD)
            .redirectError(ProcessBuilder.Redirect.DISCARD)
            .start()
    }
}
