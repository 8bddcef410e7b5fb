// Stand-ins for the SMS gateways: each reads the request the way the service's adapter writes it,
// delivers the SMS by writing it to the output and answers in the form the adapter reads
package stubs

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.UUID

const val SMS_GATEWAYS_PORT = 3301

fun startSmsGateways() = startServer(
    SMS_GATEWAYS_PORT,
    mapOf(
        "/sms-ru" to { exchange ->
            val query = exchange.query()
            val lacking = listOf("api_id", "to", "msg").filter { query[it].isNullOrEmpty() }
            // Any non-empty api_id is accepted in this stub, unlike SMS.RU, which rejects an
            // api_id it does not know.
            if (lacking.isEmpty()) {
                deliver("SMS_RU", query.getValue("to"), query.getValue("msg"))
                exchange.answer(200, """{"status": "OK", "status_code": 100, "sms": {"${query["to"]}": {"status": "OK", "sms_id": "${UUID.randomUUID()}"}}}""")
            } else {
                exchange.answer(200, """{"status": "ERROR", "status_code": 200, "status_text": "Missing $lacking"}""")
            }
        },
        "/sms-traffic" to { exchange ->
            val query = exchange.query()
            val lacking = listOf("login", "password", "phones", "message").filter { query[it].isNullOrEmpty() }
            if (lacking.isEmpty()) {
                deliver("SMS_TRAFFIC", query.getValue("phones"), query.getValue("message"))
                exchange.answer(200, "<reply><result>OK</result><code>0</code><description>queued 1 messages</description></reply>")
            } else {
                exchange.answer(200, "<reply><result>ERROR</result><code>401</code><description>Missing $lacking</description></reply>")
            }
        },
        // <hostName>/<connectId>/send_sms
        "/easy-sms/" to { exchange ->
            val query = exchange.query()
            val lacking = listOf("login", "password", "phone", "text").filter { query[it].isNullOrEmpty() }
            if (!exchange.requestURI.path.endsWith("/send_sms")) {
                exchange.answer(404, "Unknown method")
            } else if (lacking.isEmpty()) {
                deliver("EASY_SMS", query.getValue("phone"), query.getValue("text"))
                exchange.answer(200, "OK ${UUID.randomUUID()}")
            } else {
                exchange.answer(200, "ERROR: missing $lacking")
            }
        },
        "/devino-telecom" to { exchange ->
            val key = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Key ")
            val message = parseJson(exchange.body())?.getAsJsonArray("messages")?.firstOrNull()?.asJsonObject
            val lacking = listOf("from", "to", "text").filter { message?.get(it)?.asString.isNullOrEmpty() }
            // Any non-blank key passes in this stub, unlike the real gateway, which answers 401 to
            // a key it does not know.
            if (key.isNullOrBlank()) {
                exchange.answer(401, "")
            } else if (lacking.isEmpty()) {
                deliver("DEVINO_TELECOM", message!!.get("to").asString, message.get("text").asString)
                exchange.answer(200, """{"result": [{"code": "OK", "messageId": "${UUID.randomUUID()}"}]}""")
            } else {
                exchange.answer(200, """{"result": [{"code": "REJECTED", "reasons": [{"key": "$lacking"}]}]}""")
            }
        },
        "/kaz-info-teh" to { exchange ->
            val key = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Basic ")
            val message = parseJson(exchange.body())
            val lacking = listOf("from", "to", "text").filter { message?.get(it)?.asString.isNullOrEmpty() }
            if (key.isNullOrBlank()) {
                exchange.answer(401, "")
            } else if (lacking.isEmpty()) {
                deliver("KAZ_INFO_TEH", message!!.get("to").asString, message.get("text").asString)
                exchange.answer(200, """{"msg_id": "${UUID.randomUUID()}", "err": null}""")
            } else {
                exchange.answer(200, """{"msg_id": null, "err": {"code": 400, "text": "Missing $lacking"}}""")
            }
        },
    )
)

private fun deliver(gateway: String, phone: String, text: String) = println("$gateway $phone: $text")

private fun parseJson(body: String): JsonObject? = runCatching { JsonParser.parseString(body).asJsonObject }.getOrNull()
