/*
 * Sends one SMS through a primary gateway URL and, if that attempt returns an error and an
 * alternative URL is set, tries once more through the alternative. Each attempt builds its own
 * HTTP GET carrying login, password, originator, transformed phone and encoded text, plus a new
 * HttpClient. A reply counts as sent only with status 200 and a <code>0</code> element in the
 * body. Timeouts and refused connections also give an AdapterError, while other IO errors are
 * rethrown.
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

class SmsTrafficAdapter(
  val smsUrl: String,
  val alternativeSmsUrl: String? = null,
  val login: String,
  val password: String,
  val originator: String,
  val phoneNumberTransformer: PhoneTransformer,
  val connectionTimeout: Long = DEFAULT_CONNECTION_TIMEOUT,
  val readTimeout: Long = DEFAULT_READ_TIMEOUT
) : Adapter {

  override fun execute(message: String, phoneNumber: PhoneNumber) : Either<Adapter.AdapterError, Unit> {
    val resultFirstSending = send(smsUrl, phoneNumber, message)
    // On failure, retry once through the alternative gateway if one is configured
    return when {
      // When both attempts fail, only the second error is returned. An exception rethrown by the
      // first attempt skips the alternative gateway entirely.
      resultFirstSending.isLeft() && alternativeSmsUrl != null -> send(alternativeSmsUrl, phoneNumber, message)
      else -> resultFirstSending
    }
  }

  private fun send(
    url: String,
    phoneNumber: PhoneNumber,
    message: String
  ): Either<Adapter.AdapterError, Unit> {
    // Only the message is URL-encoded; login, password, originator and phone go into the query
    // unchanged.
    val uri = "${url}?login=$login&password=$password&phones=${phoneNumberTransformer.transform(phoneNumber)}&originator=${originator}&message=${
      URLEncoder.encode(message, "utf-8")
    }&rus=5&MAX_PORTS=1&want_sms_ids=1"
    val httpRequest = HttpRequest.newBuilder()
      .timeout(Duration.ofSeconds(readTimeout))
      .GET()
      .uri(URI.create(uri))
      .build()
    val httpClient = HttpClient
      .newBuilder()
      .connectTimeout(Duration.ofSeconds(connectionTimeout))
      .build()
    // Only the send call is wrapped, so failures while building the URI or request propagate
    // unchanged.
    val response = try {
      httpClient.send(httpRequest, HttpResponse.BodyHandlers.ofString())
    } catch (ex: IOException) {
      when (ex) {
        is ConnectException, is HttpTimeoutException -> return Adapter.AdapterError("Failed to establish a connection to the SmsTraffic ($url)").left()
      }
      throw ex
    }
    return if (response.statusCode() != 200) {
      Adapter.AdapterError("SmsTraffic returned response with code ${response.statusCode()}").left()
    } else {
      // The body must contain <code>0</code> somewhere; for example, <code>1</code> or a body
      // without the element yields an error carrying the full body.
      if (!".*<code>0<\\/code>.*".toRegex(RegexOption.DOT_MATCHES_ALL).matches(response.body())) {
        Adapter.AdapterError("The response from SmsTraffic contains a code other than 0 (It's an error) ${response.body()}")
          .left()
      } else {
        Unit.right()
      }
    }
  }

  companion object {
    private const val DEFAULT_CONNECTION_TIMEOUT = 10L
    private const val DEFAULT_READ_TIMEOUT = 10L
  }

}
