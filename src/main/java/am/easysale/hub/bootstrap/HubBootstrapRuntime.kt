/*
 * Abstracts two bootstrap side effects: checking an executable's version and relaunching the
 * desktop from it.
 */
package am.easysale.hub.bootstrap

import java.nio.file.Path

interface HubBootstrapRuntime {
    fun verifyVersion(executable: Path, expectedVersion: String)
    fun relaunchDesktop(executable: Path)
}
