/*
 * Sends one SMS as an HTTP GET to the host and connection-id path, with the credentials, sender,
 * recipient and URL-encoded text in the query string. A send succeeds only with status 200 and a
 * body that does not contain "error" in any letter case. Connection failures and timeouts become
 * AdapterError values, and other IOExceptions are rethrown.
 */
package su.obvaza.messaging.sms.adapter

import arrow.core.Either
import arrow.core.left
import arrow.core.right
import java.io.IOException
import java.net.ConnectException
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.net.http.HttpTimeoutException
import java.time.Duration
import su.obvaza.mailing.common.valueobject.PhoneNumber
import su.obvaza.messaging.sms.Adapter
import su.obvaza.messaging.sms.Adapter.AdapterError

class EasySmsAdapter(
    val hostName: String,
    val connectId: String,
    val login: String,
    val password: String,
    val originator: String,
    val phoneTransformer: PhoneTransformer,
    val connectionTimeout: Long = 10,
    val readTimeout: Long = 10
) : Adapter {

    override fun execute(message: String, phoneNumber: PhoneNumber): Either<AdapterError, Unit> {
        try {
            // Only the text goes through URLEncoder as UTF-8 form data, so a space becomes + and a
            // Cyrillic letter becomes %XX byte sequences; the other values are inserted as they
            // are.
            val uri = "$hostName/$connectId/send_sms" +
                "?login=$login" +
                "&password=$password" +
                "&text=${URLEncoder.encode(message, "utf-8")}" +
                "&originator=$originator" +
                "&phone=${phoneTransformer.transform(phoneNumber)}"

            val request: HttpRequest = HttpRequest.newBuilder()
                .uri(URI.create(uri))
                .GET()
                .timeout(Duration.ofSeconds(readTimeout))
                .build()
            // connectionTimeout limits opening the connection, and readTimeout on the request
            // limits waiting for the response.
            val client = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(connectionTimeout))
                .build()

            val response = client.send(request, HttpResponse.BodyHandlers.ofString())

            return if (response.statusCode() != 200) {
                AdapterError("Easy sms returned a response with the code ${response.statusCode()}").left()
            } else if (response.body().lowercase().contains("error")) {
                AdapterError("Easy sms returned a response with error ${response.body()}").left()
            } else {
                Unit.right()
            }
        } catch (ex: IOException) {
            when (ex) {
                is HttpTimeoutException, is ConnectException -> {
                    return AdapterError("Failed to establish a connection to the easy sms").left()
                }
                else -> throw ex
            }
        }
    }
}
