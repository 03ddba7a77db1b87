package am.easysale.hub.core

import java.nio.file.Path

/**
 * Where the Hub and the bootstrap keep a self-update under the Hub's data root.
 */
object HubSelfUpdateFiles {
    fun root(dataRoot: Path): Path = dataRoot.resolve("self-update")
    fun pendingPlan(dataRoot: Path): Path = root(dataRoot).resolve("pending-plan.json")
    fun journal(dataRoot: Path): Path = root(dataRoot).resolve("bootstrap-journal.json")
    fun relaunchPlan(dataRoot: Path): Path = root(dataRoot).resolve("relaunch-plan.json")

    // Inside updates/<updateId>/, which the committed cleanup removes once staging is gone.
    fun staging(dataRoot: Path, updateId: String): Path =
        root(dataRoot).resolve("updates").resolve(updateId).resolve("staging")
}
