/*
 * Serializable record pairing a self-update plan with the bootstrap phase it has reached.
 */
package am.easysale.hub.bootstrap

import am.easysale.hub.core.HubSelfUpdatePlan
import kotlinx.serialization.Serializable

@Serializable
data class HubBootstrapJournal(
    val plan: HubSelfUpdatePlan,
    val phase: HubBootstrapPhase,
)
