/*
 * Sends one SMS per call as an HTTP GET and maps the reply to Either. A new HttpClient is built on
 * each call with the connect timeout, while the read timeout goes on the request. A non-200
 * status, an ERROR status in the body, a timeout or a refused connection becomes an AdapterError.
 */
package su.obvaza.messaging.sms.adapter

import arrow.core.Either
import arrow.core.left
import arrow.core.right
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

class SmsRuAdapter(
  val url: String,
  val apiId: String,
  val from: String,
  val phoneTransformer: PhoneTransformer,
  val connectionTimeout: Long = CONNECT_TIMEOUT_SEC,
  val readTimeout: Long = READ_TIMEOUT_SEC
) : Adapter {

  override fun execute(message: String, phoneNumber: PhoneNumber) : Either<Adapter.AdapterError, Unit> {
    try {
      // Only the message text is URL-encoded; the API id, sender and transformed phone go into the
      // query unchanged, so they must already be valid there.
      val uri = "${url}?api_id=${apiId}&from=${from}&to=${phoneTransformer.transform(phoneNumber)}&msg=${URLEncoder.encode(message, "utf-8")}&json=1"
      val request = HttpRequest
        .newBuilder()
        .uri(URI.create(uri))
        .GET()
        .timeout(Duration.ofSeconds(readTimeout))
        .build()
      val client = HttpClient
        .newBuilder()
        .connectTimeout(Duration.ofSeconds(connectionTimeout))
        .build()
      val response = client.send(request, HttpResponse.BodyHandlers.ofString())
      return if (response.statusCode() != 200) {
        Adapter.AdapterError("SmsRu returned a response with the code ${response.statusCode()}").left()
      } else if (".*\"status\": *\"ERROR\".*".toRegex(RegexOption.DOT_MATCHES_ALL).matches(response.body())) {
        Adapter.AdapterError("SmsRu returned a response with error ${response.body()}").left()
      } else {
        Unit.right()
      }
    } catch (ex: Exception) {
      // Any other exception, including other IOException types, is rethrown to the caller.
      when (ex) {
        is HttpTimeoutException,
        is ConnectException -> return Adapter.AdapterError("Failed to establish a connection to the sms.ru").left()
      }
      throw ex
    }
  }

  companion object {
    const val READ_TIMEOUT_SEC = 10L
    const val CONNECT_TIMEOUT_SEC = 10L
  }

}
