/*
 * Bootstrap phases in declared order, which sets each constant's ordinal and compareTo ordering.
 */
package am.easysale.hub.bootstrap

enum class HubBootstrapPhase {
    PREPARED,
    COPIED_NEW,
    MOVED_CURRENT,
    ACTIVATED,
    VERIFIED,
    COMMITTED,
}
