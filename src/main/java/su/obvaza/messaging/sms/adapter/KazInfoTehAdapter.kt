/*
 * Sends one SMS as a flat JSON POST authorised with a Basic header. The body is built by hand from
 * the sender, the number formatted by PhoneTransformer and the text escaped by escapeJson. Success
 * needs status 200 and a body whose "err" field is literally null. Anything else, refused
 * connections and timeouts become AdapterError values, while other IOExceptions are rethrown.
 */
package su.obvaza.messaging.sms.adapter

import arrow.core.Either
import arrow.core.left
import arrow.core.right
import java.io.IOException
import java.net.ConnectException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.net.http.HttpTimeoutException
import java.time.Duration
import kotlin.text.RegexOption
import su.obvaza.mailing.common.valueobject.PhoneNumber
import su.obvaza.messaging.sms.Adapter
import su.obvaza.messaging.sms.Adapter.AdapterError

class KazInfoTehAdapter(
    val url: String,
    val from: String,
    val authKey: String,
    val phoneTransformer: PhoneTransformer,
    val readTimeout: Long = READ_TIMEOUT_SEC,
) : Adapter {

    companion object {
        const val CONNECTION_TIMEOUT_SEC = 10L
        const val READ_TIMEOUT_SEC = 10L
    }

    override fun execute(message: String, phoneNumber: PhoneNumber): Either<AdapterError, Unit> {
        try {
            // Both timeouts default to 10 seconds, but only the read timeout can be changed
            // through the constructor.
            val client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(CONNECTION_TIMEOUT_SEC)).build()
            val request = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .timeout(Duration.ofSeconds(readTimeout))
                .header("Authorization", "Basic $authKey")
                .header("Content-Type", "application/json")
                .POST(
                    HttpRequest.BodyPublishers.ofString(
                        """
                            {
                              "from": "$from",
                              "to": "${phoneTransformer.transform(phoneNumber)}",
                              "text": "${escapeJson(message)}"
                            }
                            """.trimIndent()
                    )
                )
                .build()

            val response = client.send(request, HttpResponse.BodyHandlers.ofString())

            return if (response.statusCode() != 200) {
                AdapterError("KazInfoTeh returned a response with the code ${response.statusCode()}").left()
            } else if (!response.body().matches(".*\"err\"\\s*:\\s*null.*".toRegex(RegexOption.DOT_MATCHES_ALL))) {
                AdapterError("Response from KazInfoTeh contains error. See reasons in body: ${response.body()}").left()
            } else {
                Unit.right()
            }
        } catch (ex: IOException) {
            when (ex) {
                is ConnectException, is HttpTimeoutException -> {
                    return AdapterError("Failed to establish a connection to the KazInfoTeh").left()
                }
                else -> throw ex
            }
        }
    }

    /**
     * Escapes text for a JSON string literal. A line break in the message becomes the two
     * characters \n and a quote becomes \", which keeps the hand-built body valid JSON.
     */
    private fun escapeJson(value: String): String {
        val sb = StringBuilder(value.length)
        for (c in value) {
            when (c) {
                '"' -> sb.append("\\\"")
                '\\' -> sb.append("\\\\")
                '\n' -> sb.append("\\n")
                '\r' -> sb.append("\\r")
                '\t' -> sb.append("\\t")
                '\b' -> sb.append("\\b")
                '\u000C' -> sb.append("\\f")
                else -> if (c < ' ') sb.append(String.format("\\u%04x", c.code)) else sb.append(c)
            }
        }
        return sb.toString()
    }
}
