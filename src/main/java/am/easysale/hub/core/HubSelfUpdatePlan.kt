package am.easysale.hub.core

import kotlinx.serialization.Serializable

/**
 * Written by the Hub as JSON before it starts the bootstrap; the bootstrap also stores it inside
 * its journal.
 */
@Serializable
data class HubSelfUpdatePlan(
    val updateId: String,
    val targetVersion: String,
    // Absolute path of the installed Hub directory that the staged version replaces.
    val targetDirectory: String,
    // The Hub executable inside targetDirectory and inside staging; `\` separators are allowed.
    val executableRelativePath: String,
    val relaunchDesktop: Boolean,
    // Running Hub processes that must exit before the installation is swapped.
    val hubProcessIds: List<Long>,
)

fun HubSelfUpdatePlan.processesToWaitFor(): List<Long> = hubProcessIds
