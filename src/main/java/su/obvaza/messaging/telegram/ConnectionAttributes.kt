/*
 * Groups the host, port and path prefix that form the bot's URL.
 */
package su.obvaza.messaging.telegram

data class ConnectionAttributes(
    val host: String = "127.0.0.1",
    val port: String = "3300",
    val contextPath: String = "bot"
)
