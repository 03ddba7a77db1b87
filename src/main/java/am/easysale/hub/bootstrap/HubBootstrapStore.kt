/*
 * Stores the hub's self-update bootstrap state as JSON files at paths taken from the layout: a
 * pending plan, a relaunch plan and a journal. Reading a plan fails with an error when the file is
 * missing or is a symbolic link. A missing journal reads as null. Journal writes go to a temporary
 * sibling file that is then moved over the target, and setPhase both returns and saves the updated
 * copy.
 */
package am.easysale.hub.bootstrap

import am.easysale.hub.core.HubSelfUpdatePlan
import java.io.IOException
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlinx.serialization.json.Json

class HubBootstrapStore(private val layout: HubBootstrapLayout) {
    private val json = Json {
        encodeDefaults = true
        // A stored plan or journal with keys the serializer doesn't know fails to decode instead
        // of having them dropped.
        ignoreUnknownKeys = false
    }

    fun readPending(): HubSelfUpdatePlan {
        require(Files.isRegularFile(layout.pendingPlan, LinkOption.NOFOLLOW_LINKS)) { "Hub self-update plan is missing" }
        return json.decodeFromString(HubSelfUpdatePlan.serializer(), Files.readString(layout.pendingPlan))
    }

    fun readRelaunchPlan(): HubSelfUpdatePlan {
        require(Files.isRegularFile(layout.relaunchPlan, LinkOption.NOFOLLOW_LINKS) && !Files.isSymbolicLink(layout.relaunchPlan)) { "Hub self-update relaunch plan is missing or unsafe" }
        return json.decodeFromString(HubSelfUpdatePlan.serializer(), Files.readString(layout.relaunchPlan))
    }

    fun readJournal(): HubBootstrapJournal? =
        if (Files.isRegularFile(layout.journal, LinkOption.NOFOLLOW_LINKS))
            /**
             * A symbolic link at the journal path fails the NOFOLLOW_LINKS check, so it also reads
             * as null.
             */
            json.decodeFromString(HubBootstrapJournal.serializer(), Files.readString(layout.journal))
        else null

    fun writeJournal(journal: HubBootstrapJournal) {
        // Makes sure layout.root exists before the temporary file is written.
        Files.createDirectories(layout.root)
        atomicWrite(layout.journal, json.encodeToString(HubBootstrapJournal.serializer(), journal))
    }

    fun setPhase(journal: HubBootstrapJournal, phase: HubBootstrapPhase): HubBootstrapJournal =
        journal.copy(phase = phase).also(::writeJournal)

    fun deletePending() { Files.deleteIfExists(layout.pendingPlan) }
    fun deleteJournal() { Files.deleteIfExists(layout.journal) }
    @Throws(IOException::class)
    fun deleteRelaunchPlan() { Files.deleteIfExists(layout.relaunchPlan) }

    @Throws(IOException::class)
    private fun atomicWrite(target: Path, content: String) {
        // For example, journal.json becomes journal.json.tmp in the same directory, so the move
        // never crosses directories.
        val temporary = target.resolveSibling("${target.fileName}.tmp")
        Files.writeString(temporary, content)
        try {
            // With an atomic move, a reader sees either the old journal or the new one, never a
            // half-written file.
            Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        } catch (e: AtomicMoveNotSupportedException) {
            // Fall back to a plain replace where the file system cannot move atomically
            Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING)
        }
    }
}
