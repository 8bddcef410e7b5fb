/*
 * Resolves an adapter by fetching the SMS settings for a key over HTTP and handing the parsed
 * template to adapterResolver. The connection, credential, timeout and resolver fields are shared
 * mutable state, read afresh on each call, so changes apply to the next resolveForKey. Each call
 * builds a new HttpClient and sends a GET with Basic authorization and the URL-encoded key as the
 * query. It then requires status 200, parses the JSON body with Gson, and wraps resolver errors as
 * AdapterFactoryError.
 */
package su.obvaza.messaging.sms.adapter

import arrow.core.Either
import arrow.core.left
import com.nimbusds.jose.shaded.gson.Gson
import java.io.IOException
import java.net.ConnectException
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.net.http.HttpTimeoutException
import java.nio.charset.StandardCharsets
import java.time.Duration
import java.util.Base64
import su.obvaza.messaging.sms.Adapter
import su.obvaza.messaging.sms.AdapterFactory

object AdapterFactoryRest : AdapterFactory {
    private const val DEFAULT_CONNECTION_TIMEOUT = 10L
    private const val DEFAULT_READ_TIMEOUT = 10L

    var connectionToCsData = ConnectionToCsData()
    var authData = AuthData()
    /**
     * Timeouts are in seconds and are passed to Duration.ofSeconds.
     */
    var connectionTimeout = DEFAULT_CONNECTION_TIMEOUT
    var readTimeout = DEFAULT_READ_TIMEOUT

    var adapterResolver: AdapterResolver = AdapterResolverImpl

    override fun resolveForKey(keyId: String): Either<AdapterFactory.AdapterFactoryError, Adapter> {
        return try {
            val host = connectionToCsData.host
            val port = connectionToCsData.port
            val contextPath = connectionToCsData.contextPath

            val authToken = run {
                val encoder = Base64.getEncoder()
                // The initializer reads the object's authData property, because the local of the
                // same name is not in scope until it is declared.
                val authData = "${authData.user}:${authData.password}"
                val value = authData.toByteArray(StandardCharsets.UTF_8)
                encoder.encodeToString(value)
            }
            val httpClient = HttpClient.newBuilder()
                    .connectTimeout(Duration.ofSeconds(connectionTimeout))
                    .build()
            // Form encoding turns a space into + and escapes & and =, so the key cannot add extra
            // query parameters.
            val encodedKey = URLEncoder.encode(keyId, StandardCharsets.UTF_8)
            val request = HttpRequest.newBuilder()
                    .uri(URI.create("http://$host:$port/$contextPath?key=$encodedKey"))
                    .GET()
                    .timeout(Duration.ofSeconds(readTimeout))
                    .header("Authorization", "Basic $authToken")
                    .build()
            val response = httpClient.send(request, HttpResponse.BodyHandlers.ofString())
            // Any status other than 200 gives an error, including 3xx, since the client is not set
            // to follow redirects. The body is ignored in that case.
            if (response.statusCode() != 200) {
                return AdapterFactory.AdapterFactoryError("Request to cash server was fail - ${response.statusCode()}").left()
            }
            val smsPropertyTemplate = Gson().fromJson(response.body(), SmsPropertyTemplate::class.java)
            adapterResolver.resolve(smsPropertyTemplate).mapLeft {
                AdapterFactory.AdapterFactoryError(
                        it.description
                )
            }
        } catch (err: IOException) {
            // Only ConnectException and HttpTimeoutException become error values. A connect
            // timeout is an HttpTimeoutException too, so it is reported as a read timeout. Other
            // IOExceptions are rethrown. Exceptions that are not IOException, such as Gson parse
            // failures, are not caught here.
            when (err) {
                is ConnectException -> AdapterFactory.AdapterFactoryError("Problem connecting to the cash server. Connection refused (${err::class})").left()
                is HttpTimeoutException -> AdapterFactory.AdapterFactoryError("Problem connecting to the cash server. Read timeout error (${err::class})").left()
                else -> throw err
            }
        }
    }

    data class AuthData(
            val user: String = "admin",
            val password: String = "admin"
    )

    data class ConnectionToCsData(
            val host: String = "127.0.0.1",
            val port: String = "38051",
            val contextPath: String = "CSrest/rest/v2/properties/find/sms/property/templates/by/key"
    )
}
