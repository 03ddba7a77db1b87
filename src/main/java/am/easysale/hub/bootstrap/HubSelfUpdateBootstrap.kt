/*
 * Applies a staged Hub self-update by swapping a copy of the staging tree into the target
 * directory, and records each step in a journal so a crash can be rolled back or finished on the
 * next run. applyPending first recovers any leftover journal, then validates the pending plan and
 * writes a PREPARED journal. It then copies staging into a new temporary sibling, moves the
 * current target aside, moves the new tree in and verifies its version, saving the next phase
 * after each step. Before COMMITTED, a failure restores the old tree; after it, only cleanup
 * remains. The tree helpers reject symbolic links at roots that a copy, move or delete would
 * otherwise go through.
 */
package am.easysale.hub.bootstrap

import am.easysale.hub.core.HubSelfUpdatePlan
import am.easysale.hub.core.processesToWaitFor
import java.io.IOException
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.BasicFileAttributes
import java.time.Duration
import java.util.concurrent.TimeUnit

/**
 * This is one budget shared by all processes waited on, because the deadline is computed once per
 * call.
 */
private const val PROCESS_EXIT_TIMEOUT_MILLIS = 30_000L
internal const val HEALTH_TIMEOUT_MILLIS = 15_000L

/**
 * At the default 250 ms poll, this allows roughly 480 checks before waitForCompletionAndRelaunch
 * gives up.
 */
private const val COMPLETION_WAIT_TIMEOUT_MILLIS = 120_000L
private const val COMPLETION_POLL_MILLIS = 250L

/**
 * The destination must not exist yet. The first preVisitDirectory call creates the destination
 * itself, because relativizing the source against itself gives an empty path.
 */
fun copyTree(source: Path, destination: Path) {
    require(!Files.exists(destination, LinkOption.NOFOLLOW_LINKS)) {
        "Copy destination already exists"
    }
    Files.walkFileTree(source, object : SimpleFileVisitor<Path>() {
        override fun preVisitDirectory(dir: Path, attrs: BasicFileAttributes): FileVisitResult {
            require(!Files.isSymbolicLink(dir)) {
                "Hub self-update staging contains a symbolic link"
            }
            // createDirectory fails if the directory already exists, so a copy never merges into
            // an existing tree.
            Files.createDirectory(destination.resolve(source.relativize(dir)))
            return FileVisitResult.CONTINUE
        }

        override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
            val target = destination.resolve(source.relativize(file))
            // Without FOLLOW_LINKS, walkFileTree reports a link, even one to a directory, here
            // rather than in preVisitDirectory.
            if (attrs.isSymbolicLink || Files.isSymbolicLink(file)) {
                // Only relative links that stay inside the staging tree are copied.
                val linkTarget = Files.readSymbolicLink(file)
                require(!linkTarget.isAbsolute) {
                    "Hub self-update staging contains an absolute symbolic link"
                }
                // The check is lexical. For example, staging/bin/app linking to ../lib/x resolves
                // to staging/lib/x and is kept, while ../../etc resolves outside staging and is
                // rejected. startsWith compares whole path components, so a sibling named staging2
                // does not match.
                val resolved = file.parent.resolve(linkTarget).normalize()
                require(resolved.startsWith(source)) {
                    "Hub self-update symbolic link escapes staging"
                }
                // The link keeps its original relative text, so in the copy it points to the same
                // relative location.
                Files.createSymbolicLink(target, linkTarget)
            } else {
                require(attrs.isRegularFile) {
                    "Hub self-update staging contains an unsupported file"
                }
                // Anything that is neither a link nor a regular file is rejected above. Regular
                // files keep their attributes, such as last-modified time, as far as the platform
                // supports them.
                Files.copy(file, target, StandardCopyOption.COPY_ATTRIBUTES)
            }
            return FileVisitResult.CONTINUE
        }
    })
}

/**
 * Both checks run before the move, so a symlinked source or an occupied destination fails without
 * touching the filesystem.
 */
fun moveDirectory(source: Path, destination: Path) {
    require(
        Files.isDirectory(source, LinkOption.NOFOLLOW_LINKS) &&
            !Files.isSymbolicLink(source),
    ) {
        "Move source directory is missing or unsafe"
    }
    require(!Files.exists(destination, LinkOption.NOFOLLOW_LINKS)) {
        "Move destination already exists"
    }
    try {
        // The atomic move is tried first. The plain move is used only on file stores that reject
        // ATOMIC_MOVE.
        Files.move(source, destination, StandardCopyOption.ATOMIC_MOVE)
    } catch (_: AtomicMoveNotSupportedException) {
        Files.move(source, destination)
    }
}

/**
 * Returns without doing anything when the root is absent, which lets cleanup and rollback call it
 * repeatedly.
 */
fun deleteTreeIfExists(root: Path) {
    if (!Files.exists(root, LinkOption.NOFOLLOW_LINKS)) return
    require(!Files.isSymbolicLink(root)) {
        "Refusing to delete symbolic-link update root"
    }
    // Without FOLLOW_LINKS, links inside the tree are deleted as entries and never descended into.
    Files.walkFileTree(root, object : SimpleFileVisitor<Path>() {
        override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
            Files.delete(file)
            return FileVisitResult.CONTINUE
        }

        override fun postVisitDirectory(dir: Path, exc: IOException?): FileVisitResult {
            // Rethrowing stops the walk when a directory could not be fully listed, instead of
            // trying to delete a directory that still has entries.
            if (exc != null) throw exc
            Files.delete(dir)
            return FileVisitResult.CONTINUE
        }
    })
}

/**
 * All timeouts are in milliseconds and must be positive; the init block rejects zero or negative
 * values.
 */
class HubSelfUpdateBootstrap(
    dataRoot: Path,
    private val processExitTimeoutMillis: Long = PROCESS_EXIT_TIMEOUT_MILLIS,
    private val runtime: HubBootstrapRuntime = SystemHubBootstrapRuntime(),
    private val completionWaitTimeoutMillis: Long = COMPLETION_WAIT_TIMEOUT_MILLIS,
    private val completionPollMillis: Long = COMPLETION_POLL_MILLIS,
) {
    private val layout = HubBootstrapLayout(dataRoot)
    private val store = HubBootstrapStore(layout)

    init {
        require(processExitTimeoutMillis > 0)
        require(completionWaitTimeoutMillis > 0)
        require(completionPollMillis > 0)
    }

    /**
     * Recovery runs first so that temporaries left by a crash are resolved; otherwise the
     * clean-temporaries check in validatePlan would reject the plan.
     */
    fun applyPending(): HubSelfUpdatePlan {
        recoverIfNeeded()
        val plan = store.readPending()
        val paths = try {
            validatePlan(plan)
        } catch (exception: Throwable) {
            abortBeforeJournal(plan, exception)
            throw HubBootstrapException("Hub self-update plan failed pre-swap validation", exception)
        }
        var journal = HubBootstrapJournal(plan = plan, phase = HubBootstrapPhase.PREPARED)
        var committed = false
        // The journal is saved before any filesystem change, so recovery always has a phase to
        // start from.
        store.writeJournal(journal)
        try {
            waitForPreviousProcesses(plan.processesToWaitFor())
            copyTree(paths.staging, paths.newTemporary)
            journal = store.setPhase(journal, HubBootstrapPhase.COPIED_NEW)

            moveDirectory(paths.target, paths.oldTemporary)
            journal = store.setPhase(journal, HubBootstrapPhase.MOVED_CURRENT)

            moveDirectory(paths.newTemporary, paths.target)
            journal = store.setPhase(journal, HubBootstrapPhase.ACTIVATED)

            requireSafeRegularFile(paths.target, paths.targetExecutable, "Activated Hub executable")
            runtime.verifyVersion(paths.targetExecutable, plan.targetVersion)
            journal = store.setPhase(journal, HubBootstrapPhase.VERIFIED)

            // committed is set only after COMMITTED has been saved, so every earlier failure still
            // takes the rollback path.
            journal = store.setPhase(journal, HubBootstrapPhase.COMMITTED)
            committed = true
            cleanupCommitted(plan, paths)
            if (plan.relaunchDesktop) {
                runtime.relaunchDesktop(paths.targetExecutable)
            }
            return plan
        } catch (exception: Throwable) {
            // No rollback happens after commit. If the journal survives, recoverIfNeeded later
            // repeats the cleanup from the COMMITTED phase.
            if (committed) {
                throw HubBootstrapException(
                    "Hub self-update ${plan.updateId} committed, but post-commit cleanup or relaunch failed",
                    exception,
                )
            }
            // Rollback uses the last saved phase, and rollback errors are attached as suppressed
            // exceptions to the original failure.
            rollbackAfterFailure(journal, exception)
            throw HubBootstrapException("Failed to apply Hub self-update ${plan.updateId}", exception)
        }
    }

    /**
     * This polls until both the pending plan and the journal are gone, then checks that the target
     * and its executable are valid before relaunching.
     */
    fun waitForCompletionAndRelaunch(): HubSelfUpdatePlan {
        val plan = store.readRelaunchPlan()
        // nanoTime is monotonic, so changes to the wall clock cannot stretch or cut short the
        // wait.
        val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(completionWaitTimeoutMillis)
        while (
            Files.exists(layout.pendingPlan, LinkOption.NOFOLLOW_LINKS) ||
            Files.exists(layout.journal, LinkOption.NOFOLLOW_LINKS)
        ) {
            check(System.nanoTime() < deadline) {
                "Timed out waiting for Hub self-update completion"
            }
            Thread.sleep(completionPollMillis)
        }
        val paths = validatePlan(
            plan = plan,
            requireStaging = false,
            requireTarget = true,
            requireCleanTemporaries = false,
        )
        runtime.relaunchDesktop(paths.targetExecutable)
        // The relaunch plan is deleted only after relaunchDesktop returns, so a failed relaunch
        // leaves it in place.
        store.deleteRelaunchPlan()
        return plan
    }

    /**
     * Returns at once when there is no journal. Checks are relaxed because mid-swap the target may
     * be missing, temporaries may exist and staging may already be gone.
     */
    fun recoverIfNeeded() {
        val journal = store.readJournal() ?: return
        val paths = validatePlan(
            plan = journal.plan,
            requireStaging = false,
            requireTarget = false,
            requireCleanTemporaries = false,
        )
        if (journal.phase == HubBootstrapPhase.COMMITTED) {
            require(Files.isDirectory(paths.target, LinkOption.NOFOLLOW_LINKS) && !Files.isSymbolicLink(paths.target)) {
                "Committed Hub target is missing or unsafe"
            }
            requireSafeRegularFile(paths.target, paths.targetExecutable, "Committed Hub executable")
            runtime.verifyVersion(paths.targetExecutable, journal.plan.targetVersion)
            // cleanupCommitted also deletes the journal, which is why the committed path returns
            // early.
            cleanupCommitted(journal.plan, paths)
            return
        }

        // Pending plan and staging are left in place here, so applyPending reads the same plan
        // right after and tries it again.
        restorePreviousHub(journal, paths)
        store.deleteJournal()
    }

    private fun validatePlan(
        plan: HubSelfUpdatePlan,
        requireStaging: Boolean = true,
        requireTarget: Boolean = true,
        requireCleanTemporaries: Boolean = true,
    ): HubBootstrapPaths {
        val target = Path.of(plan.targetDirectory).toAbsolutePath().normalize()
        // The raw string is checked, because toAbsolutePath above would turn a relative path into
        // an absolute one based on the working directory.
        require(Path.of(plan.targetDirectory).isAbsolute) {
            "Hub target directory must be absolute"
        }
        require(target.startsWith(layout.root).not()) {
            "Hub target directory cannot be inside self-update staging"
        }
        if (requireTarget) {
            require(Files.isDirectory(target, LinkOption.NOFOLLOW_LINKS) && !Files.isSymbolicLink(target)) {
                "Hub target directory is missing or unsafe"
            }
        }
        val staging = layout.staging(plan.updateId)
        if (requireStaging) {
            require(Files.isDirectory(staging, LinkOption.NOFOLLOW_LINKS) && !Files.isSymbolicLink(staging)) {
                "Hub self-update staging directory is missing or unsafe"
            }
        }
        val targetName = requireNotNull(target.fileName) { "Hub target directory has no file name" }
        // For example, target /opt/hub with updateId u1 gives /opt/.hub.easysale-hub-new-u1. Both
        // temporaries share the target's parent directory, so moves stay within that directory.
        val newTemporary = target.resolveSibling(".$targetName.easysale-hub-new-${plan.updateId}")
        val oldTemporary = target.resolveSibling(".$targetName.easysale-hub-old-${plan.updateId}")
        if (requireCleanTemporaries) {
            require(Files.exists(newTemporary, LinkOption.NOFOLLOW_LINKS).not()) {
                "Hub new temporary directory already exists"
            }
            require(Files.exists(oldTemporary, LinkOption.NOFOLLOW_LINKS).not()) {
                "Hub old temporary directory already exists"
            }
        }
        // Backslashes become forward slashes, so a Windows-style relative path still resolves
        // segment by segment.
        val relativeExecutable = plan.executableRelativePath.replace('\\', '/')
        val targetExecutable = target.resolve(relativeExecutable).normalize()
        // A path such as ../x normalizes to outside the target and is rejected here.
        require(targetExecutable.startsWith(target)) {
            "Hub executable escaped target directory"
        }
        val stagingExecutable = staging.resolve(relativeExecutable).normalize()
        require(stagingExecutable.startsWith(staging)) {
            "Hub executable escaped staging directory"
        }
        if (requireStaging) {
            requireSafeRegularFile(staging, stagingExecutable, "Staged Hub executable")
        }
        if (requireTarget) {
            requireSafeRegularFile(target, targetExecutable, "Current Hub executable")
        }
        return HubBootstrapPaths(
            target = target,
            staging = staging,
            newTemporary = newTemporary,
            oldTemporary = oldTemporary,
            targetExecutable = targetExecutable,
            stagingExecutable = stagingExecutable,
        )
    }

    /**
     * toRealPath throws an IOException if either path is missing, and the final check requires the
     * file to sit under the root.
     */
    private fun requireSafeRegularFile(root: Path, file: Path, label: String) {
        require(Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS) && !Files.isSymbolicLink(file)) {
            "$label is missing or unsafe"
        }
        val realRoot = root.toRealPath(LinkOption.NOFOLLOW_LINKS)
        val realFile = file.toRealPath(LinkOption.NOFOLLOW_LINKS)
        require(realFile.startsWith(realRoot)) { "$label escaped its trusted root" }
    }

    /**
     * This refuses to wait on its own pid and skips ids that are unknown, already exited or
     * repeated. For example, with a 30 s budget and a first process that takes 20 s to exit, the
     * second gets about 10 s.
     */
    private fun waitForPreviousProcesses(processIds: List<Long>) {
        val currentProcessId = ProcessHandle.current().pid()
        require(processIds.any { it == currentProcessId }.not()) { "Bootstrap cannot wait for itself" }
        val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(processExitTimeoutMillis)
        processIds.distinct().forEach { processId ->
            val process = ProcessHandle.of(processId).orElse(null) ?: return@forEach
            if (process.isAlive.not()) {
                return@forEach
            }
            val remaining = deadline - System.nanoTime()
            if (remaining <= 0) {
                throw IOException(
                    "Hub processes did not exit within ${Duration.ofMillis(processExitTimeoutMillis).seconds} seconds"
                )
            }
            try {
                // A timeout, an interruption or a failed future is rethrown as an IOException that
                // names the process.
                process.onExit().get(remaining, TimeUnit.NANOSECONDS)
            } catch (exception: Exception) {
                throw IOException("Hub process $processId did not exit within the self-update timeout", exception)
            }
        }
    }

    private fun abortBeforeJournal(plan: HubSelfUpdatePlan, failure: Throwable) {
        // Cleanup errors become suppressed exceptions, so the validation failure is still the one
        // thrown.
        runCatching {
            deleteTreeIfExists(layout.staging(plan.updateId))
            store.deletePending()
        }.onFailure(failure::addSuppressed)
    }

    private fun rollbackAfterFailure(journal: HubBootstrapJournal, failure: Throwable) {
        // If paths cannot even be derived, nothing on disk is touched and only the error is
        // recorded.
        runCatching { validatePlan(journal.plan, requireStaging = false, requireTarget = false, requireCleanTemporaries = false) }
            .onSuccess { paths ->
                runCatching {
                    restorePreviousHub(journal, paths)
                    deleteTreeIfExists(paths.newTemporary)
                    deleteTreeIfExists(paths.staging)
                    store.deletePending()
                    // The journal is deleted last, so an interrupted rollback leaves it for
                    // recoverIfNeeded.
                    store.deleteJournal()
                }.onFailure(failure::addSuppressed)
            }
            .onFailure(failure::addSuppressed)
    }

    private fun restorePreviousHub(journal: HubBootstrapJournal, paths: HubBootstrapPaths) {
        when (journal.phase) {
            // The target was never moved in this phase, so only the partial copy is removed.
            // This also covers a crash after copying but before COPIED_NEW was saved.
            HubBootstrapPhase.PREPARED -> deleteTreeIfExists(paths.newTemporary)

            // A crash between a move and saving its phase leaves the journal one phase behind: at
            // COPIED_NEW the target may already be moved aside, at MOVED_CURRENT the new tree may
            // already be in the target.
            HubBootstrapPhase.COPIED_NEW,
            HubBootstrapPhase.MOVED_CURRENT,
            HubBootstrapPhase.ACTIVATED,
            HubBootstrapPhase.VERIFIED,
            -> {
                // While the old tree is in its temporary, target is absent or holds the new tree.
                // Once the old tree is moved back, a rerun of an interrupted recovery keeps it.
                if (Files.isDirectory(paths.oldTemporary, LinkOption.NOFOLLOW_LINKS)) {
                    // The target is cleared whatever it holds, because moveDirectory refuses an
                    // existing destination.
                    deleteTreeIfExists(paths.target)
                    moveDirectory(paths.oldTemporary, paths.target)
                }
                // The new temporary is removed in every phase, whether or not the old tree needed
                // moving back.
                deleteTreeIfExists(paths.newTemporary)
            }

            HubBootstrapPhase.COMMITTED -> Unit
        }
        // Apart from COMMITTED, every path must end with a target directory in place, or
        // restoration counts as failed.
        check(
            journal.phase == HubBootstrapPhase.COMMITTED ||
                Files.isDirectory(paths.target, LinkOption.NOFOLLOW_LINKS)
        ) { "Could not restore previous Hub installation" }
    }

    /**
     * The pending plan and journal are removed only after all trees are gone, so a crash midway
     * replays the cleanup from the COMMITTED journal.
     */
    private fun cleanupCommitted(plan: HubSelfUpdatePlan, paths: HubBootstrapPaths) {
        deleteTreeIfExists(paths.oldTemporary)
        deleteTreeIfExists(paths.newTemporary)
        deleteTreeIfExists(paths.staging)
        val updateRoot = layout.root.resolve("updates").resolve(plan.updateId).normalize()
        deleteEmptyParents(updateRoot)
        store.deletePending()
        store.deleteJournal()
    }

    /**
     * deleteIfExists throws on a non-empty directory, and that becomes false, which ends the walk.
     * A missing start also returns false, so nothing above it is pruned. For example, an empty
     * updates/u1 is deleted, then updates is deleted if empty, and the walk stops there.
     */
    private fun deleteEmptyParents(start: Path) {
        val stop = layout.root.resolve("updates").normalize()
        var current: Path? = start
        // Walks upward, deleting each directory until one is non-empty or the updates root is reached.
        while (
            current != null &&
            current.startsWith(stop) &&
            current != layout.root &&
            runCatching { Files.deleteIfExists(current) }.getOrDefault(false) &&
            current != stop
        ) {
            current = current.parent
        }
    }
}
