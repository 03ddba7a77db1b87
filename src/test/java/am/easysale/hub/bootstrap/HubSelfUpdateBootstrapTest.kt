/*
 * Runs HubSelfUpdateBootstrap against real directories in a temporary folder and judges apply,
 * rollback, wait-and-relaunch and recovery by what is left on disk and by what the installed hub
 * executable prints for --version. Install wraps one base directory. A test stages an update
 * through stubs/stage, may edit the pending plan or the journal phase, then runs the bootstrap and
 * inspects the result. crashAtActivated kills a real --apply in a child JVM, so recovery tests
 * start from a real journal and a real -old- directory. Looping tests give each case its own
 * subdirectory so their installs share nothing.
 */
package am.easysale.hub.bootstrap

import am.easysale.hub.core.HubSelfUpdatePlan
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlin.io.path.name
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

/** One stand-in Hub installation and its data root under base, staged by stubs/stage as the Hub would. */
class Install(private val base: Path) {
    /**
     * dataRoot and target are siblings under base, so entries() of base is exactly data and hub
     * once no temporary remains.
     */
    val dataRoot: Path = base.resolve("data")
    val target: Path = base.resolve("hub")
    /**
     * layout and store resolve the same data root as the bootstrap under test, so tests can read
     * its pending plan, journal and staging paths.
     */
    val layout = HubBootstrapLayout(dataRoot)
    val store = HubBootstrapStore(layout)

    /**
     * Passes the installed version, the version the staged Hub reports and the version written
     * into the plan. planned defaults to staged, so a different value gives a version mismatch.
     * The staging path is looked up with planned as the update id.
     */
    fun stage(installed: String, staged: String, planned: String = staged, relaunch: Boolean = false): Path {
        val builder = ProcessBuilder("stubs/stage", "$dataRoot", "$target", installed, staged, planned).inheritIO()
        // The relaunch flag reaches the script through the environment as "true" or "false", not
        // as an argument.
        builder.environment()["RELAUNCH_DESKTOP"] = "$relaunch"
        // A nonzero exit stops the test here with IllegalStateException instead of surfacing later
        // as a bootstrap failure.
        check(builder.start().waitFor() == 0) { "stubs/stage failed" }
        return layout.staging(planned)
    }

    /**
     * Reads the pending plan, applies change and writes it back as JSON for the bootstrap to read,
     * so it only works after stage has written the plan.
     */
    fun editPlan(change: (HubSelfUpdatePlan) -> HubSelfUpdatePlan) {
        Files.writeString(layout.pendingPlan, Json.encodeToString(HubSelfUpdatePlan.serializer(), change(store.readPending())))
    }

    /**
     * The !! throws when no journal exists, so this is only usable after a run has left one, as
     * crashAtActivated does.
     */
    fun setPhase(phase: HubBootstrapPhase) { store.setPhase(store.readJournal()!!, phase) }

    // As Main creates it, with the real SystemHubBootstrapRuntime; only the timeouts are shortened.
    fun bootstrap(processExitTimeoutMillis: Long = 30_000, completionWaitTimeoutMillis: Long = 20_000) =
        HubSelfUpdateBootstrap(dataRoot, processExitTimeoutMillis, completionWaitTimeoutMillis = completionWaitTimeoutMillis, completionPollMillis = 20)

    /**
     * Tests use the trimmed stdout to tell which tree currently sits at the target; readText
     * blocks until the process closes its output.
     */
    fun answers(): String =
        ProcessBuilder("${target.resolve("hub")}", "--version").start().inputStream.bufferedReader().readText().trim()

    /**
     * Polls every 20 ms for up to 10 s for the launched marker in the target and returns its
     * trimmed content, which tests compare with the expected version.
     */
    fun awaitLaunch(): String {
        val launched = target.resolve("launched")
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10)
        while (!Files.exists(launched)) {
            check(System.nanoTime() < deadline) { "the Hub was not relaunched" }
            Thread.sleep(20)
        }
        return Files.readString(launched).trim()
    }

    // The bootstrap's temporaries sit beside the target, so they show up here.
    fun entries(of: Path = base): Set<String> = Files.list(of).use { list -> list.map { it.name }.toList().toSet() }

    /**
     * Checks that every trace of the update is gone: staging, pending plan, journal, and any
     * temporary beside data and hub.
     */
    fun assertUpdateGone(staging: Path) {
        assertFalse(Files.exists(staging), "staging")
        assertFalse(Files.exists(layout.pendingPlan), "pending plan")
        assertNull(store.readJournal())
        assertEquals(setOf("data", "hub"), entries())
    }

    /** Kills a real --apply in a child JVM once it has activated a staged Hub that never answers. */
    fun crashAtActivated(): Path {
        val staging = stage("1.0.0", "2.0.0")
        // The staged hub becomes a script that sleeps for 60 s, so the child's apply is still
        // running after activation and can be killed there.
        Files.writeString(staging.resolve("hub"), "#!/bin/sh\nexec sleep 60\n")
        val child = startMain("--apply", "$dataRoot")
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(20)
        // Requires both the ACTIVATED phase and at least one descendant of the child JVM, so the
        // kill comes after activation. Gives up after 20 s.
        while (store.readJournal()?.phase != HubBootstrapPhase.ACTIVATED || child.descendants().count() == 0L) {
            check(System.nanoTime() < deadline) { "the apply did not reach ACTIVATED" }
            Thread.sleep(20)
        }
        // Descendants are killed first because destroying the JVM does not end its children, and
        // the sleeping hub would otherwise keep running.
        child.descendants().forEach { it.destroyForcibly() }
        child.destroyForcibly().waitFor()
        // Puts stubs/hub back into staging so a later apply of the same plan finds a staged Hub
        // that answers.
        Files.copy(Path.of("stubs/hub"), staging.resolve("hub"), StandardCopyOption.REPLACE_EXISTING)
        // single() fails unless the crash left exactly one entry containing -old- under base.
        return Files.list(base).use { list -> list.filter { it.name.contains("-old-") }.toList().single() }
    }
}

class HubSelfUpdateBootstrapTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `apply swaps in the staged Hub, cleans up and relaunches it`() {
        val hub = Install(dir)
        hub.stage("1.0.0", "2.0.0", relaunch = true)
        assertEquals("2.0.0", hub.bootstrap().applyPending().targetVersion)
        assertEquals("2.0.0", hub.answers())
        assertEquals(setOf("data", "hub"), hub.entries())
        assertEquals(setOf("relaunch-plan.json"), hub.entries(hub.layout.root))
        assertEquals("2.0.0", hub.awaitLaunch())
    }

    @Test
    fun `a staged Hub that reports another version is rolled back`() {
        val hub = Install(dir)
        // The staged Hub reports 3.0.0 while the plan expects 3.1.0, so the check after activation
        // fails and 1.0.0 must come back.
        val staging = hub.stage("1.0.0", "3.0.0", planned = "3.1.0")
        assertThrows<HubBootstrapException> { hub.bootstrap().applyPending() }
        assertEquals("1.0.0", hub.answers())
        hub.assertUpdateGone(staging)
    }

    @Test
    fun `a plan refused before the swap leaves the target untouched`() {
        // Each case breaks one precondition after staging. The backslash path uses the separators
        // the plan allows to step out of the target directory. Every case must fail with the same
        // pre-swap message.
        val cases = mapOf<String, Install.(Path) -> Unit>(
            "relative target" to { editPlan { it.copy(targetDirectory = "hub") } },
            "missing staged executable" to { staging -> Files.delete(staging.resolve("hub")) },
            "executable outside the directory" to { editPlan { it.copy(executableRelativePath = "..\\outside\\hub") } },
        )
        for ((name, breakPlan) in cases) {
            val hub = Install(Files.createDirectory(dir.resolve(name)))
            val staging = hub.stage("1.0.0", "2.0.0")
            hub.breakPlan(staging)
            val failure = assertThrows<HubBootstrapException>(name) { hub.bootstrap().applyPending() }
            assertEquals("Hub self-update plan failed pre-swap validation", failure.message)
            assertEquals("1.0.0", hub.answers())
            hub.assertUpdateGone(staging)
        }
    }

    @Test
    fun `apply waits for the running Hub and rolls back when it outlives the timeout`() {
        // The listed process exits after about 1 s, so apply has to wait for it and then succeed.
        val exits = Install(Files.createDirectory(dir.resolve("exits")))
        exits.stage("1.0.0", "2.0.0")
        val exiting = ProcessBuilder("sleep", "1").start()
        exits.editPlan { it.copy(hubProcessIds = listOf(exiting.pid())) }
        exits.bootstrap().applyPending()
        assertFalse(exiting.isAlive)
        assertEquals("2.0.0", exits.answers())

        val stuck = Install(Files.createDirectory(dir.resolve("stuck")))
        val staging = stuck.stage("1.0.0", "2.0.0")
        // A 30 s sleep outlives the 200 ms exit timeout, forcing a rollback. The finally block
        // kills it even if the assertion fails.
        val running = ProcessBuilder("sleep", "30").start()
        try {
            stuck.editPlan { it.copy(hubProcessIds = listOf(running.pid())) }
            assertThrows<HubBootstrapException> { stuck.bootstrap(processExitTimeoutMillis = 200).applyPending() }
        } finally {
            running.destroyForcibly()
        }
        assertEquals("1.0.0", stuck.answers())
        stuck.assertUpdateGone(staging)
    }

    @Test
    fun `links in staging are kept when relative and inside, and fail the apply otherwise`() {
        val inside = Install(Files.createDirectory(dir.resolve("inside")))
        // A relative link that points inside staging must reach the target unchanged.
        Files.createSymbolicLink(inside.stage("1.0.0", "2.0.0").resolve("current"), Path.of("hub"))
        inside.bootstrap().applyPending()
        assertEquals(Path.of("hub"), Files.readSymbolicLink(inside.target.resolve("current")))

        for ((name, link) in mapOf("absolute" to Path.of("/bin/sh"), "escaping" to Path.of("../escaped"))) {
            val hub = Install(Files.createDirectory(dir.resolve(name)))
            val staging = hub.stage("1.0.0", "2.0.0")
            Files.createSymbolicLink(staging.resolve("link"), link)
            assertThrows<HubBootstrapException>(name) { hub.bootstrap().applyPending() }
            assertEquals("1.0.0", hub.answers())
            hub.assertUpdateGone(staging)
        }
    }

    @Test
    fun `wait-and-relaunch waits for the pending apply, then relaunches the new Hub`() {
        val hub = Install(dir)
        hub.stage("1.0.0", "2.0.0")
        // The waiter starts first. After 300 ms it must still be blocked, because no apply has run
        // yet.
        val waiting = CompletableFuture.supplyAsync { hub.bootstrap().waitForCompletionAndRelaunch() }
        Thread.sleep(300)
        assertFalse(waiting.isDone)
        hub.bootstrap().applyPending()
        assertEquals("2.0.0", waiting.get(20, TimeUnit.SECONDS).targetVersion)
        assertEquals("2.0.0", hub.awaitLaunch())
        assertFalse(Files.exists(hub.layout.relaunchPlan))
    }

    @Test
    fun `wait-and-relaunch fails on timeout keeping the relaunch plan, and without a relaunch plan`() {
        val hub = Install(dir)
        hub.stage("1.0.0", "2.0.0")
        // No apply runs here, so the 200 ms wait ends in IllegalStateException, while the relaunch
        // plan stays and nothing is launched.
        assertThrows<IllegalStateException> { hub.bootstrap(completionWaitTimeoutMillis = 200).waitForCompletionAndRelaunch() }
        assertTrue(Files.exists(hub.layout.relaunchPlan))
        assertFalse(Files.exists(hub.target.resolve("launched")))

        Files.delete(hub.layout.relaunchPlan)
        val failure = assertThrows<IllegalArgumentException> { hub.bootstrap().waitForCompletionAndRelaunch() }
        assertEquals("Hub self-update relaunch plan is missing or unsafe", failure.message)
    }

    @Test
    fun `recover before COMMITTED moves the old Hub back, also when the journal lags a move or a recovery`() {
        // Maps the moved-aside path to its -new- sibling, for example x-old-y becomes x-new-y.
        val toNew = { old: Path -> old.resolveSibling(old.name.replace("-old-", "-new-")) }
        // Each case rewinds the disk or the journal to what a crash at another point would leave.
        // In every case recovery must restore 1.0.0 and delete the journal.
        val cases = mapOf<String, Install.(Path) -> Unit>(
            "ACTIVATED" to { },
            // Back one step: the new tree not yet moved out of its temporary, the target absent.
            "MOVED_CURRENT" to { old -> Files.move(target, toNew(old)); setPhase(HubBootstrapPhase.MOVED_CURRENT) },
            // Crashes after a move, before its phase was saved.
            "MOVED_CURRENT, new tree in target" to { setPhase(HubBootstrapPhase.MOVED_CURRENT) },
            "COPIED_NEW, target moved aside" to { old -> Files.move(target, toNew(old)); setPhase(HubBootstrapPhase.COPIED_NEW) },
            // A recovery that moved the old Hub back, then crashed before deleting the journal.
            "ACTIVATED, old Hub moved back" to { old -> target.toFile().deleteRecursively(); Files.move(old, target) },
        )
        for ((name, lag) in cases) {
            val hub = Install(Files.createDirectory(dir.resolve(name)))
            // lag receives the -old- directory left by the killed apply.
            hub.lag(hub.crashAtActivated())
            hub.bootstrap().recoverIfNeeded()
            assertEquals(setOf("data", "hub"), hub.entries(), name)
            assertEquals("1.0.0", hub.answers(), name)
            assertNull(hub.store.readJournal())
        }
    }

    @Test
    fun `recover at COMMITTED finishes the cleanup and keeps the new Hub`() {
        val hub = Install(dir)
        hub.crashAtActivated()
        // A working hub is put into the target, and the journal is then marked COMMITTED, so
        // recovery must keep 2.0.0.
        Files.copy(Path.of("stubs/hub"), hub.target.resolve("hub"), StandardCopyOption.REPLACE_EXISTING)
        hub.setPhase(HubBootstrapPhase.COMMITTED)
        hub.bootstrap().recoverIfNeeded()
        assertEquals("2.0.0", hub.answers())
        // Passes the updates directory as the staging check, since the committed cleanup removes
        // all of it.
        hub.assertUpdateGone(hub.layout.root.resolve("updates"))
    }

    @Test
    fun `recover without a journal changes nothing`() {
        val hub = Install(dir)
        val staging = hub.stage("1.0.0", "2.0.0")
        // Without a journal, recovery must leave both the staged tree and the pending plan in
        // place.
        hub.bootstrap().recoverIfNeeded()
        assertEquals("1.0.0", hub.answers())
        assertTrue(Files.exists(staging.resolve("hub")) && Files.exists(hub.layout.pendingPlan))
    }

    @Test
    fun `apply after a crashed run recovers first, then applies the pending plan`() {
        val hub = Install(dir)
        hub.crashAtActivated()
        // Works only because crashAtActivated restored a staged Hub that answers, so the apply
        // that follows recovery succeeds.
        assertEquals("2.0.0", hub.bootstrap().applyPending().targetVersion)
        assertEquals("2.0.0", hub.answers())
        hub.assertUpdateGone(hub.layout.root.resolve("updates"))
    }
}
