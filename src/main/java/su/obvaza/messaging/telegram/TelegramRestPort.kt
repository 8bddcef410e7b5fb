/*
 * Pushes a text to a bot over HTTP and reports the outcome as an Either. Each call reads the
 * shared client and connectionAttributes. It posts the text as the body to the pushMessageToUser
 * path, with the encoded phone number as a query parameter. Status 200 maps to Right. Any other
 * status, or an IOException during sending, maps to a PushMessageError.
 */
package su.obvaza.messaging.telegram

import arrow.core.Either
import arrow.core.left
import arrow.core.right
import java.io.IOException
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.charset.StandardCharsets
import org.slf4j.LoggerFactory

private const val SUCCESS_RESPONSE_CODE: Int = 200

object TelegramRestPort {

    /**
     * Both fields are vars and are read on each call, so reassigning them affects every later
     * send.
     */
    var client: HttpClient = HttpClient.newBuilder().build()

    var connectionAttributes: ConnectionAttributes = ConnectionAttributes()

    fun pushMessageToUser(text: String, phoneNumber: String): Either<PushMessageError, Unit> {
        try {
            val (host, port, path) = connectionAttributes
            // The phone number is encoded so that characters like '+' reach the bot unchanged
            val encodedPhoneNumber = URLEncoder.encode(phoneNumber, StandardCharsets.UTF_8)
            val request = HttpRequest.newBuilder()
                .uri(URI.create("http://$host:$port/$path/pushMessageToUser?phoneNumber=$encodedPhoneNumber"))
                .POST(HttpRequest.BodyPublishers.ofString(text))
                .header("Content-Type", "application/json")
                .build()
            val response = client.send(request, HttpResponse.BodyHandlers.ofString())
            // Only exactly 200 counts as success, so 201 or 204 still yields a Left.
            return if (response.statusCode() == SUCCESS_RESPONSE_CODE) Unit.right()
            else PushMessageError("Telegram bot return a result with code ${response.statusCode()}. But expected $SUCCESS_RESPONSE_CODE").left()
        } catch (ex: IOException) {
            // The full stack trace goes only to the log, and the returned error just points there.
            LoggerFactory.getLogger(TelegramRestPort::class.java).error(ex.stackTraceToString())
            return PushMessageError("Error connection to telegram bot. See the logs for details.").left()
        }
    }

    class PushMessageError(
        val message: String
    )
}
