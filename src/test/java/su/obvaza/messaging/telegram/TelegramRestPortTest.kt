/*
 * Checks that TelegramRestPort.pushMessageToUser turns two failures into a Left whose message
 * states the cause: a 500 answer from a local HTTP server, and a connection to a port with no
 * listener. Each case replaces TelegramRestPort.connectionAttributes, and restore puts back the
 * value read when the test instance was created.
 */
package su.obvaza.messaging.telegram

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.ServerSocket
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class TelegramRestPortTest {

    private val defaultAttributes = TelegramRestPort.connectionAttributes

    @AfterEach
    fun restore() {
        TelegramRestPort.connectionAttributes = defaultAttributes
    }

    @Test
    fun `a non-200 answer and a refused connection are errors with their text`() {
        // Port 0 lets the system choose a free port, which is read back through server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/bot/pushMessageToUser") { it.sendResponseHeaders(500, -1); it.close() }
            start()
        }
        try {
            TelegramRestPort.connectionAttributes = ConnectionAttributes(port = server.address.port.toString())
            assertEquals(
                "Telegram bot return a result with code 500. But expected 200",
                TelegramRestPort.pushMessageToUser("text", "9991234567").leftOrNull()?.message
            )
        } finally {
            server.stop(0)
        }

        // The socket closes as soon as its port is read, so nothing is left listening there.
        val freePort = ServerSocket(0).use { it.localPort }
        TelegramRestPort.connectionAttributes = ConnectionAttributes(port = freePort.toString())
        assertEquals(
            "Error connection to telegram bot. See the logs for details.",
            TelegramRestPort.pushMessageToUser("text", "9991234567").leftOrNull()?.message
        )
    }
}
