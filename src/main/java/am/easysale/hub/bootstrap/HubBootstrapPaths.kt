/*
 * Value holder for the target, staging and two temporary paths, plus the executables inside target
 * and staging.
 */
package am.easysale.hub.bootstrap

import java.nio.file.Path

data class HubBootstrapPaths(
    val target: Path,
    val staging: Path,
    val newTemporary: Path,
    val oldTemporary: Path,
    val targetExecutable: Path,
    val stagingExecutable: Path,
)
