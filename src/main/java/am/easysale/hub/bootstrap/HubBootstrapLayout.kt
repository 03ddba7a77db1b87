/*
 * Resolves every self-update file location from one data root, delegating each path to
 * HubSelfUpdateFiles so callers share a single layout.
 */
package am.easysale.hub.bootstrap

import am.easysale.hub.core.HubSelfUpdateFiles
import java.nio.file.Path

class HubBootstrapLayout(
    dataRoot: Path,
) {
    /**
     * Absolute and normalized first, so all derived paths share one canonical root; relative input
     * resolves against the working directory.
     */
    val dataRoot: Path = dataRoot.toAbsolutePath().normalize()
    val root: Path = HubSelfUpdateFiles.root(this.dataRoot)
    val pendingPlan: Path = HubSelfUpdateFiles.pendingPlan(this.dataRoot)
    val journal: Path = HubSelfUpdateFiles.journal(this.dataRoot)
    val relaunchPlan: Path = HubSelfUpdateFiles.relaunchPlan(this.dataRoot)

    /**
     * Uses the normalized property, not the raw constructor argument.
     */
    fun staging(updateId: String): Path =
        HubSelfUpdateFiles.staging(dataRoot, updateId)
}
