/*
 * Reads the command-line arguments and runs one bootstrap action: print its version, apply a
 * pending update, wait for completion and relaunch, or recover. Every action but the version check
 * builds a HubSelfUpdateBootstrap over the data root given as the second argument.
 */
package am.easysale.hub.bootstrap

import am.easysale.hub.core.HubSelfUpdatePlan
import java.nio.file.Path
import kotlin.system.exitProcess

private const val HUB_BOOTSTRAP_VERSION = "0.3.0"

fun main(args: Array<String>) {
    when {
        // Prints only the version string, with nothing else on standard output.
        args.size == 1 && args[0] == "--version" -> println(HUB_BOOTSTRAP_VERSION)
        args.size == 2 && args[0] == "--apply" -> {
            val dataRoot = Path.of(args[1])
            val plan: HubSelfUpdatePlan = HubSelfUpdateBootstrap(dataRoot).applyPending()
            println("EasySale Hub updated to ${plan.targetVersion}")
        }
        args.size == 2 && args[0] == "--wait-and-relaunch" -> {
            val dataRoot = Path.of(args[1])
            val plan: HubSelfUpdatePlan = HubSelfUpdateBootstrap(dataRoot).waitForCompletionAndRelaunch()
            println("EasySale Hub self-update completed: ${plan.targetVersion}")
        }
        args.size == 2 && args[0] == "--recover" -> {
            val dataRoot = Path.of(args[1])
            HubSelfUpdateBootstrap(dataRoot).recoverIfNeeded()
            println("EasySale Hub bootstrap recovery complete")
        }
        else -> {
            System.err.println(
                "Usage: --version | --apply <data-root> | " +
                    "--wait-and-relaunch <data-root> | --recover <data-root>",
            )
            // Any other argument count or flag, such as --apply without a path, ends with exit
            // status 2.
            exitProcess(2)
        }
    }
}
