/*
 * Unit tests for each SMS gateway adapter and for AdapterFactoryRest, run against a local HTTP
 * server. Every request is recorded with its method, path, decoded query, Authorization header and
 * body. Replies are taken in order from a queue the test fills, so each test lists one reply per
 * request it expects. JUnit builds a fresh instance, and so a fresh server, for each test; after
 * each test the server is stopped and the global cash-server connection restored.
 */
package su.obvaza.messaging.sms.adapter

import com.fasterxml.jackson.databind.ObjectMapper
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import su.obvaza.mailing.common.valueobject.PhoneNumber

class SmsAdaptersTest {

    class Request(val method: String, val path: String, val query: Map<String, String>, val authorization: String?, val body: String)

    private val requests = mutableListOf<Request>()
    /**
     * Replies are consumed first in, first out, one per incoming request.
     */
    private val answers = ArrayDeque<Pair<Int, String>>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val query = (exchange.requestURI.rawQuery ?: "").split("&").filter { it.isNotEmpty() }.associate {
                it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), StandardCharsets.UTF_8)
            }
            // Query values are URL-decoded before recording, so checks compare against the text
            // the adapter was given.
            requests += Request(
                exchange.requestMethod, exchange.requestURI.path, query,
                exchange.requestHeaders.getFirst("Authorization"),
                exchange.requestBody.readAllBytes().toString(StandardCharsets.UTF_8)
            )
            // An unscripted request finds the queue empty, and removeFirst then throws inside the
            // handler.
            val (status, body) = answers.removeFirst()
            val bytes = body.toByteArray(StandardCharsets.UTF_8)
            // -1 sends no body, as for the 503 and 500 replies.
            exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }
    private val url = "http://127.0.0.1:${server.address.port}"
    private val phone = PhoneNumber.from("+79991234567").getOrNull()!!
    /**
     * The assertions below expect this transform to turn "+79991234567" into "79991234567".
     */
    private val transformer = PhoneTransformer("7\\1")
    /**
     * connectionToCsData is global, so it is saved here and restored after each test.
     */
    private val defaultConnection = AdapterFactoryRest.connectionToCsData

    @AfterEach
    fun stop() {
        server.stop(0)
        AdapterFactoryRest.connectionToCsData = defaultConnection
    }

    /**
     * Runs one send and returns its error description, or null when it succeeded.
     */
    private fun errorOf(send: () -> arrow.core.Either<su.obvaza.messaging.sms.Adapter.AdapterError, Unit>) =
        send().leftOrNull()?.description

    @Test
    fun `SmsRu sends GET parameters and reads the status`() {
        val adapter = SmsRuAdapter("$url/sms-ru", "api-1", "Obvaza", transformer)
        answers += 200 to """{"status": "OK"}"""
        answers += 200 to """{"status": "ERROR", "status_text": "no money"}"""

        // The ampersand and Cyrillic text must arrive intact, so the message parameter has to be
        // encoded by the adapter.
        assertTrue(adapter.execute("Привет & bye", phone).isRight())
        assertTrue(errorOf { adapter.execute("text", phone) }!!.startsWith("SmsRu returned a response with error"))
        val request = requests.first()
        assertEquals("/sms-ru", request.path)
        // json=1 is sent along with the credentials, sender, phone and message.
        assertEquals(mapOf("api_id" to "api-1", "from" to "Obvaza", "to" to "79991234567", "msg" to "Привет & bye", "json" to "1"), request.query)
    }

    @Test
    fun `SmsTraffic sends GET parameters, reads the code and retries the alternative address`() {
        val adapter = SmsTrafficAdapter("$url/primary", "$url/alternative", "login", "secret", "Obvaza", transformer)
        // Three replies serve two sends. The first send succeeds on the primary. The second gets
        // 503 from the primary, then code 401 from the alternative, and fails.
        answers += 200 to "<reply><code>0</code></reply>"
        answers += 503 to ""
        answers += 200 to "<reply><code>401</code></reply>"

        assertTrue(adapter.execute("Hi", phone).isRight())
        assertTrue(errorOf { adapter.execute("Hi", phone) }!!.startsWith("The response from SmsTraffic contains a code other than 0"))
        // The path list shows the second send tried the primary before the alternative.
        assertEquals(listOf("/primary", "/primary", "/alternative"), requests.map { it.path })
        assertEquals(
            mapOf("login" to "login", "password" to "secret", "phones" to "79991234567", "originator" to "Obvaza",
                "message" to "Hi", "rus" to "5", "MAX_PORTS" to "1", "want_sms_ids" to "1"),
            requests.first().query
        )

        // A primary address that refuses the connection falls back to the alternative as well
        val freePort = ServerSocket(0).use { it.localPort }
        // The port had nothing listening once its socket closed, so the primary is refused and
        // only the alternative answers.
        answers += 200 to "<reply><code>0</code></reply>"
        assertTrue(SmsTrafficAdapter("http://127.0.0.1:$freePort/primary", "$url/alternative", "login", "secret", "Obvaza", transformer).execute("Hi", phone).isRight())
        assertEquals("/alternative", requests.last().path)
    }

    @Test
    fun `EasySms sends GET parameters to the connect id and reads an error in the body`() {
        val adapter = EasySmsAdapter(url, "connect-1", "login", "secret", "Obvaza", transformer)
        // "OK 42" counts as success, the ERROR body becomes an error that quotes it, and the 500
        // becomes an error that names the code.
        answers += 200 to "OK 42"
        answers += 200 to "ERROR: wrong login"
        answers += 500 to ""

        assertTrue(adapter.execute("Hi", phone).isRight())
        assertEquals("Easy sms returned a response with error ERROR: wrong login", errorOf { adapter.execute("Hi", phone) })
        assertEquals("Easy sms returned a response with the code 500", errorOf { adapter.execute("Hi", phone) })
        // The connect id becomes the path segment before send_sms.
        assertEquals("/connect-1/send_sms", requests.first().path)
        assertEquals(
            mapOf("login" to "login", "password" to "secret", "text" to "Hi", "originator" to "Obvaza", "phone" to "79991234567"),
            requests.first().query
        )
    }

    @Test
    fun `DevinoTelecom posts JSON with its key and reads a rejection`() {
        // shortenUrlInMessage appears as the shortenUrl=true query parameter.
        val adapter = DevinoTelecomAdapter(url = "$url/devino", from = "Obvaza", authKey = "key-1", phoneTransformer = transformer, shortenUrlInMessage = true)
        answers += 200 to """{"result": [{"code": "OK"}]}"""
        answers += 200 to """{"result": [{"code": "REJECTED"}]}"""

        // The quotes in the text must survive JSON encoding, which is checked by parsing the body
        // back.
        assertTrue(adapter.execute("Say \"hi\"", phone).isRight())
        assertTrue(errorOf { adapter.execute("Hi", phone) }!!.startsWith("Response from devino contains code REJECTED"))
        val request = requests.first()
        assertEquals("POST", request.method)
        assertEquals(mapOf("shortenUrl" to "true"), request.query)
        // The key is sent in the Authorization header after the word Key.
        assertEquals("Key key-1", request.authorization)
        val message = ObjectMapper().readTree(request.body)["messages"][0]
        assertEquals(listOf("Obvaza", "79991234567", "Say \"hi\""), listOf("from", "to", "text").map { message[it].asText() })
    }

    @Test
    fun `KazInfoTeh posts JSON with its basic key and reads the err field`() {
        val adapter = KazInfoTehAdapter(url = "$url/kaz", from = "Obvaza", authKey = "a2V5", phoneTransformer = transformer)
        // A null err field means success and an err object means failure.
        answers += 200 to """{"msg_id": "1", "err": null}"""
        answers += 200 to """{"msg_id": null, "err": {"code": 1}}"""

        assertTrue(adapter.execute("Hi", phone).isRight())
        assertTrue(errorOf { adapter.execute("Hi", phone) }!!.startsWith("Response from KazInfoTeh contains error"))
        val request = requests.first()
        // authKey follows Basic exactly as given, with no further encoding.
        assertEquals("Basic a2V5", request.authorization)
        val message = ObjectMapper().readTree(request.body)
        assertEquals(listOf("Obvaza", "79991234567", "Hi"), listOf("from", "to", "text").map { message[it].asText() })
    }

    @Test
    fun `AdapterFactoryRest turns a non-200 reply and a refused connection into errors`() {
        // Points the cash-server connection at this test's server; the other connection fields
        // keep their defaults.
        AdapterFactoryRest.connectionToCsData = AdapterFactoryRest.ConnectionToCsData(port = server.address.port.toString())
        answers += 401 to ""
        // A 401 reply becomes an error naming the status.
        assertEquals("Request to cash server was fail - 401", AdapterFactoryRest.resolveForKey("some key").leftOrNull()?.description)
        assertEquals(mapOf("key" to "some key"), requests.single().query)
        // With the default connection settings a fixed Basic credential is sent.
        assertEquals("Basic YWRtaW46YWRtaW4=", requests.single().authorization)

        // A port just released has nothing listening, so the connection is refused.
        val freePort = ServerSocket(0).use { it.localPort }
        AdapterFactoryRest.connectionToCsData = AdapterFactoryRest.ConnectionToCsData(port = freePort.toString())
        assertTrue(AdapterFactoryRest.resolveForKey("key").leftOrNull()!!.description.startsWith("Problem connecting to the cash server. Connection refused"))
    }
}
