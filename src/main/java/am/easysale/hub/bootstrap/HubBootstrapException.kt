/*
 * Runtime exception for bootstrap failures, always built with both a message and a cause.
 */
package am.easysale.hub.bootstrap

class HubBootstrapException(
    message: String,
    cause: Throwable,
) : RuntimeException(message, cause)
