/*
 * Base class for the program-level tests. It boots the whole Spring application against an
 * embedded single-partition Kafka broker and one in-process HTTP server, to which the bot and cash
 * server ports are redirected. Tests script replies per path in answers, inspect received, drive
 * the program through post and mailing, and read the database through results and queueRows. They
 * poll with waitFor because outcomes appear only after the request returns.
 */
package su.obvaza.messaging.application

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertTrue
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.boot.test.web.client.TestRestTemplate
import org.springframework.http.HttpEntity
import org.springframework.http.HttpHeaders
import org.springframework.http.MediaType
import org.springframework.http.ResponseEntity
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.kafka.test.context.EmbeddedKafka
import org.springframework.test.context.DynamicPropertyRegistry
import org.springframework.test.context.DynamicPropertySource

// The whole program on a real port, against the real database and an embedded Kafka broker;
// one HTTP server stands in for the bot, the cash server and the SMS gateways
@SpringBootTest(
    webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
    properties = [
        "spring.kafka.consumer.auto-offset-reset=earliest",
        "queue.retry.max_attempts=3",
        "spring.kafka.producer.acks=all",
        "logging.level.org.apache.kafka=WARN",
        "logging.level.kafka=WARN",
    ]
)
/**
 * One partition keeps records in the order they were sent, which KafkaJobTest relies on when a
 * last valid record shows the earlier ones were handled; the broker address is written into
 * spring.kafka.bootstrap-servers.
 */
@EmbeddedKafka(partitions = 1, topics = ["DELIVERY_TASK", "DELIVERY_STATUS"], bootstrapServersProperty = "spring.kafka.bootstrap-servers")
abstract class IntegrationTest {

    @Autowired
    lateinit var rest: TestRestTemplate

    @Autowired
    lateinit var jdbc: JdbcTemplate

    /**
     * One recorded request: its path, URL-decoded query parameters and raw body.
     */
    class Received(val path: String, val query: Map<String, String>, val body: String)

    companion object {
        // Answers by path: status and body; every request is kept
        val answers = ConcurrentHashMap<String, (HttpExchange) -> Pair<Int, String>>()
        /**
         * A copy-on-write list because the server thread appends while the test thread reads.
         */
        val received = CopyOnWriteArrayList<Received>()
        /**
         * Port 0 lets the OS pick a free port; the server starts when the companion is first used
         * and is shared by every subclass for the rest of the run.
         */
        private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                val body = exchange.requestBody.readAllBytes().toString(StandardCharsets.UTF_8)
                // Only values are URL-decoded; a parameter without '=' keeps its whole text as
                // both key and value, and a repeated name keeps its last value.
                val query = (exchange.requestURI.rawQuery ?: "").split("&").filter { it.isNotEmpty() }.associate {
                    it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), StandardCharsets.UTF_8)
                }
                received += Received(exchange.requestURI.path, query, body)
                // A path with no scripted answer gets 404 with an empty body.
                val (status, answer) = answers[exchange.requestURI.path]?.invoke(exchange) ?: (404 to "")
                val bytes = answer.toByteArray(StandardCharsets.UTF_8)
                // -1 tells the JDK server there is no body, whereas 0 would mean a chunked body of
                // unknown length.
                exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            }
            start()
        }
        val serverUrl = "http://127.0.0.1:${server.address.port}"

        @JvmStatic
        @DynamicPropertySource
        fun outsideServers(registry: DynamicPropertyRegistry) {
            // Both outside services point at the same server, so only the path tells bot requests
            // and cash server requests apart.
            registry.add("messages.telegram.bot.connection.port") { server.address.port }
            registry.add("messages.sms.cashserver.connection.port") { server.address.port }
        }
    }

    @AfterEach
    fun clearServer() {
        // Cleared after each test so scripts and recorded requests never leak into the next one;
        // the server itself keeps running.
        answers.clear()
        received.clear()
    }

    fun post(body: String): ResponseEntity<String> = rest.postForEntity(
        "/messaging/v1/mailing/add",
        HttpEntity(body, HttpHeaders().apply { contentType = MediaType.APPLICATION_JSON }),
        String::class.java
    )

    /**
     * A null settingsKey becomes a JSON null, and gateways go in raw, so mailing("") sends an
     * empty list; phoneNumber and text are inserted as given.
     */
    fun mailing(gateways: String, phoneNumber: String = "+79991234567", text: String = "Hello", settingsKey: String? = null) =
        """{"phoneNumber":"$phoneNumber","text":"$text","settingsKey":${settingsKey?.let { "\"$it\"" }},"gateways":[$gateways]}"""

    /**
     * Ordered by id so results come in the order they were saved, for example ERROR then ERROR for
     * two failed attempts.
     */
    fun results(taskId: String): List<Map<String, Any>> =
        jdbc.queryForList("SELECT message_name, state, description FROM mailing_results WHERE task_id = ? ORDER BY id", taskId)

    fun queueRows(taskId: String): List<Map<String, Any>> =
        jdbc.queryForList("SELECT status, attempts, send_time FROM messaging_queue WHERE task_id = ?", taskId)

    /**
     * Checks the condition first and fails only when it is still false after the deadline; the
     * defaults give 20 s in 100 ms steps.
     */
    fun waitFor(seconds: Long = 20, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!condition()) {
            assertTrue(System.currentTimeMillis() < end, "condition not met in $seconds s")
            Thread.sleep(100)
        }
    }
}
